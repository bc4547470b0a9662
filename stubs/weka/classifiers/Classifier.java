/*
 * Replacement of weka.classifiers.Classifier (Weka 3.2-era, as extended by the author), written
 * from its callers. Models are saved with Java serialization, gzipped when the file name ends
 * with ".gz".
 */
package weka.classifiers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public abstract class Classifier implements Cloneable, Serializable {

  /** Trains the classifier on the data. */
  public abstract void buildClassifier(Instances data) throws Exception;

  /** The predicted class index (or value, for a numeric class). */
  public abstract double classifyInstance(Instance instance) throws Exception;

  /** A new instance of the named class (no-argument constructor). */
  public static Classifier constructClassifier(String classifierName) throws Exception {
    return (Classifier) Class.forName(classifierName).getDeclaredConstructor().newInstance();
  }

  /** A new instance of the named class, given the options in one string. */
  public static Classifier constructClassifier(String classifierName, String options) throws Exception {
    Classifier classifier = constructClassifier(classifierName);
    if (classifier instanceof OptionHandler) {
      ((OptionHandler) classifier).setOptions(Utils.splitOptions(options));
    }
    return classifier;
  }

  /** A new instance of the named class, given its options (Weka 3.2's forName). */
  public static Classifier forName(String classifierName, String[] options) throws Exception {
    Classifier classifier = constructClassifier(classifierName);
    if (classifier instanceof OptionHandler && options != null) {
      ((OptionHandler) classifier).setOptions(options);
    }
    return classifier;
  }

  /** num copies of a classifier (deep copies through serialization). */
  public static Classifier[] makeCopies(Classifier model, int num) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(model);
    out.close();
    Classifier[] copies = new Classifier[num];
    for (int i = 0; i < num; i++) {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      copies[i] = (Classifier) in.readObject();
      in.close();
    }
    return copies;
  }

  /** Reads a model saved by saveClassifier or Evaluation's -d. */
  public static Classifier readClassifier(String fileName) {
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(fileName));
      if (fileName.endsWith(".gz")) {
        is = new GZIPInputStream(is);
      }
      ObjectInputStream in = new ObjectInputStream(is);
      try {
        return (Classifier) in.readObject();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not read a classifier from " + fileName + ": " + e, e);
    }
  }

  /** Saves a model with Java serialization (gzipped if the name ends with ".gz"). */
  public static void saveClassifier(String fileName, Classifier classifier) throws Exception {
    OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
    if (fileName.endsWith(".gz")) {
      os = new GZIPOutputStream(os);
    }
    ObjectOutputStream out = new ObjectOutputStream(os);
    try {
      out.writeObject(classifier);
    } finally {
      out.close();
    }
  }
}
