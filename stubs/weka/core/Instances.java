/*
 * Replacement of weka.core.Instances (Weka 3.2-era, as extended by the author), written from its
 * callers: a dataset read from and written to ARFF (numeric and nominal attributes), with the
 * cross-validation helpers of Weka 3.2.
 */
package weka.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Reads ARFF text line by line into numeric and nominal attributes and into instances whose values
 * are floats, and writes the dataset back as ARFF. Header copies share the attribute list until
 * renameAttribute gives a copy its own list.
 */
public class Instances implements Serializable {

  protected String m_RelationName;
  protected ArrayList<Attribute> m_Attributes;
  protected ArrayList<Instance> m_Instances;
  protected int m_ClassIndex = -1;

  /** Reads an ARFF dataset; no class index is set. */
  public Instances(Reader reader) throws IOException {
    m_Attributes = new ArrayList<Attribute>();
    m_Instances = new ArrayList<Instance>();
    readArff(reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader));
  }

  /** Reads an ARFF file (gzipped if the name ends with .gz); no class index is set. */
  public Instances(String arffFile) throws Exception {
    this(openReader(arffFile));
  }

  /** A copy of the header and of all instances. */
  public Instances(Instances dataset) {
    this(dataset, 0, dataset.numInstances());
  }

  /** A copy of the header only. */
  public Instances(Instances dataset, int capacity) {
    m_RelationName = dataset.m_RelationName;
    m_Attributes = dataset.m_Attributes;
    m_ClassIndex = dataset.m_ClassIndex;
    m_Instances = new ArrayList<Instance>(Math.max(capacity, 0));
  }

  /** A copy of the header and of toCopy instances from first on. */
  public Instances(Instances source, int first, int toCopy) {
    this(source, toCopy);
    if (first < 0 || toCopy < 0 || first + toCopy > source.numInstances()) {
      throw new IllegalArgumentException("Parameters first and/or toCopy out of range");
    }
    for (int i = first; i < first + toCopy; i++) {
      add(source.instance(i));
    }
  }

  /** An empty dataset with the given attributes. */
  public Instances(String name, FastVector attInfo, int capacity) {
    m_RelationName = name;
    m_Attributes = new ArrayList<Attribute>();
    for (int i = 0; i < attInfo.size(); i++) {
      m_Attributes.add(((Attribute) attInfo.elementAt(i)).copy(i));
    }
    m_Instances = new ArrayList<Instance>(Math.max(capacity, 0));
  }

  private static Reader openReader(String file) throws IOException {
    InputStream in = new FileInputStream(file);
    if (file.endsWith(".gz")) {
      in = new GZIPInputStream(in);
    }
    return new BufferedReader(new InputStreamReader(in));
  }

  /** Adds a copy of the instance, which then belongs to this dataset. */
  public void add(Instance instance) {
    Instance copy = new Instance(instance);
    copy.setDataset(this);
    m_Instances.add(copy);
  }

  public Attribute attribute(int index) {
    return m_Attributes.get(index);
  }

  /** The attribute with the given name, or null. */
  public Attribute attribute(String name) {
    for (Attribute a : m_Attributes) {
      if (a.name().equals(name)) {
        return a;
      }
    }
    return null;
  }

  public int numAttributes() {
    return m_Attributes.size();
  }

  public int numInstances() {
    return m_Instances.size();
  }

  public Instance instance(int index) {
    return m_Instances.get(index);
  }

  public Instance firstInstance() {
    return m_Instances.get(0);
  }

  public Instance lastInstance() {
    return m_Instances.get(m_Instances.size() - 1);
  }

  public Enumeration enumerateInstances() {
    // The enumeration walks a copy of the instance list, so adding or deleting instances while
    // enumerating does not change it. Weka instead enumerates its live list.
    return java.util.Collections.enumeration(new ArrayList<Instance>(m_Instances));
  }

  public int classIndex() {
    return m_ClassIndex;
  }

  public void setClassIndex(int classIndex) {
    if (classIndex >= numAttributes()) {
      throw new IllegalArgumentException("Invalid class index: " + classIndex);
    }
    m_ClassIndex = classIndex;
  }

  /** Makes the last attribute the class. */
  public void setLastAttributeAsClass() {
    m_ClassIndex = numAttributes() - 1;
  }

  public Attribute classAttribute() {
    if (m_ClassIndex < 0) {
      throw new IllegalStateException("Class index is not set");
    }
    return attribute(m_ClassIndex);
  }

  /** Number of class values (1 for a numeric class). */
  public int numClasses() {
    Attribute c = classAttribute();
    return c.isNominal() ? c.numValues() : 1;
  }

  public String relationName() {
    return m_RelationName;
  }

  public void delete() {
    m_Instances.clear();
  }

  public void delete(int index) {
    m_Instances.remove(index);
  }

  /** Removes the instances whose class is missing. */
  public void deleteWithMissingClass() {
    for (int i = m_Instances.size() - 1; i >= 0; i--) {
      if (m_Instances.get(i).classIsMissing()) {
        m_Instances.remove(i);
      }
    }
  }

  public double sumOfWeights() {
    double sum = 0;
    for (Instance i : m_Instances) {
      sum += i.weight();
    }
    return sum;
  }

  /** Shuffles the instances. */
  public void randomize(Random random) {
    for (int j = numInstances() - 1; j > 0; j--) {
      swap(j, random.nextInt(j + 1));
    }
  }

  private void swap(int i, int j) {
    Instance t = m_Instances.get(i);
    m_Instances.set(i, m_Instances.get(j));
    m_Instances.set(j, t);
  }

  /**
   * Orders the instances (nominal class only) so that each of numFolds consecutive folds gets
   * the classes in about the dataset's proportions, as Weka 3.2 does.
   */
  public void stratify(int numFolds) {
    if (numFolds <= 0) {
      throw new IllegalArgumentException("Number of folds must be greater than 0");
    }
    if (m_ClassIndex < 0 || !classAttribute().isNominal()) {
      return;
    }
    // group the instances by class, in order of first appearance
    int index = 1;
    while (index < numInstances()) {
      Instance instance1 = instance(index - 1);
      for (int j = index; j < numInstances(); j++) {
        Instance instance2 = instance(j);
        if (instance1.classValue() == instance2.classValue()
            || (instance1.classIsMissing() && instance2.classIsMissing())) {
          swap(index, j);
          index++;
        }
      }
      index++;
    }
    // deal them out: every numFolds-th instance, from each start
    ArrayList<Instance> newVec = new ArrayList<Instance>(numInstances());
    int start = 0;
    while (newVec.size() < numInstances()) {
      for (int j = start; j < numInstances(); j += numFolds) {
        newVec.add(instance(j));
      }
      start++;
    }
    m_Instances = newVec;
  }

  /** The test set of fold numFold (0-based) of numFolds consecutive folds. */
  public Instances testCV(int numFolds, int numFold) {
    int[] fold = foldBounds(numFolds, numFold);
    return new Instances(this, fold[0], fold[1]);
  }

  /** The training set of fold numFold (0-based): all instances but testCV's. */
  public Instances trainCV(int numFolds, int numFold) {
    int[] fold = foldBounds(numFolds, numFold);
    Instances train = new Instances(this, numInstances() - fold[1]);
    for (int i = 0; i < numInstances(); i++) {
      if (i < fold[0] || i >= fold[0] + fold[1]) {
        train.add(instance(i));
      }
    }
    return train;
  }

  /** {first index, number of instances} of fold numFold (0-based) of numFolds consecutive folds. */
  private int[] foldBounds(int numFolds, int numFold) {
    if (numFolds < 2 || numFolds > numInstances()) {
      throw new IllegalArgumentException("Number of folds must be between 2 and the number of instances");
    }
    int numInstForFold = numInstances() / numFolds;
    int offset;
    if (numFold < numInstances() % numFolds) {
      numInstForFold++;
      offset = numFold;
    } else {
      offset = numInstances() % numFolds;
    }
    int first = numFold * (numInstances() / numFolds) + offset;
    return new int[] {first, numInstForFold};
  }

  /** Relation name, counts, and per attribute its type, missing and distinct values. */
  public String toSummaryString() {
    // The table gives only type, missing count and distinct count per attribute, fewer columns
    // than Weka's summary, which also reports nominal, integer and real percentages and unique
    // counts.
    StringBuffer text = new StringBuffer();
    text.append("Relation Name:  ").append(m_RelationName).append('\n');
    text.append("Num Instances:  ").append(numInstances()).append('\n');
    text.append("Num Attributes: ").append(numAttributes()).append('\n').append('\n');
    text.append(Utils.padLeft("", 5)).append(Utils.padRight("Name", 25))
        .append(" Type  Missing  Distinct\n");
    for (int i = 0; i < numAttributes(); i++) {
      Attribute a = attribute(i);
      int missing = 0;
      java.util.HashSet<Float> distinct = new java.util.HashSet<Float>();
      for (Instance inst : m_Instances) {
        if (inst.isMissing(i)) {
          missing++;
        } else {
          distinct.add((float) inst.value(i));
        }
      }
      text.append(Utils.padLeft("" + (i + 1), 4)).append(' ').append(Utils.padRight(a.name(), 25))
          .append(a.isNominal() ? " Nom " : " Num ").append(Utils.padLeft("" + missing, 8))
          .append(Utils.padLeft("" + distinct.size(), 10)).append('\n');
    }
    return text.toString();
  }

  /** Renames an attribute (Weka 3.2's renameAttribute); only this dataset's header changes. */
  public void renameAttribute(int att, String name) {
    Attribute old = m_Attributes.get(att);
    ArrayList<String> values = null;
    if (old.isNominal()) {
      values = new ArrayList<String>();
      for (int i = 0; i < old.numValues(); i++) {
        values.add(old.value(i));
      }
    }
    Attribute renamed = new Attribute(name, values);
    renamed.setIndex(att);
    m_Attributes = new ArrayList<Attribute>(m_Attributes);
    m_Attributes.set(att, renamed);
  }

  /** The dataset in ARFF. */
  public String toString() {
    StringBuffer text = new StringBuffer();
    text.append("@relation ").append(Utils.quote(m_RelationName)).append("\n\n");
    for (Attribute a : m_Attributes) {
      text.append(a).append('\n');
    }
    text.append("\n@data\n");
    for (Instance i : m_Instances) {
      text.append(i).append('\n');
    }
    return text.toString();
  }

  /** Writes the dataset as an ARFF file. */
  public void writeToARFF(String file) throws IOException {
    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
    try {
      writer.write(toString());
    } finally {
      writer.close();
    }
  }

  // ---------------------------------------------------------------- ARFF reading

  private void readArff(BufferedReader reader) throws IOException {
    String line;
    int lineNumber = 0;
    boolean data = false;
    while ((line = reader.readLine()) != null) {
      lineNumber++;
      List<String> tokens = tokenize(line, lineNumber);
      if (tokens.isEmpty()) {
        continue;
      }
      if (data) {
        readDataLine(tokens, lineNumber);
        continue;
      }
      String keyword = tokens.get(0).toLowerCase();
      if (keyword.equals("@relation")) {
        m_RelationName = tokens.size() > 1 ? tokens.get(1) : "";
      } else if (keyword.equals("@attribute")) {
        readAttribute(line, tokens, lineNumber);
      } else if (keyword.equals("@data")) {
        if (m_Attributes.isEmpty()) {
          throw new IOException("No attributes declared before @data, line " + lineNumber);
        }
        data = true;
      } else {
        throw new IOException("Keyword @relation, @attribute or @data expected, line " + lineNumber);
      }
    }
    if (!data) {
      throw new IOException("No @data section found");
    }
  }

  private void readAttribute(String line, List<String> tokens, int lineNumber) throws IOException {
    if (tokens.size() < 3) {
      throw new IOException("Attribute name and type expected, line " + lineNumber);
    }
    String name = tokens.get(1);
    if (tokens.get(2).equals("{")) {
      ArrayList<String> values = new ArrayList<String>();
      int i = 3;
      for (; i < tokens.size() && !tokens.get(i).equals("}"); i++) {
        values.add(tokens.get(i));
      }
      if (i == tokens.size()) {
        throw new IOException("} expected at end of nominal values, line " + lineNumber);
      }
      m_Attributes.add(new Attribute(name, values).copy(m_Attributes.size()));
    } else {
      String type = tokens.get(2).toLowerCase();
      if (type.equals("numeric") || type.equals("real") || type.equals("integer")) {
        m_Attributes.add(new Attribute(name, (List<String>) null).copy(m_Attributes.size()));
      } else {
        // String attributes end up here and are rejected, while Weka reads them.
        throw new IOException("Unsupported attribute type " + tokens.get(2) + ", line " + lineNumber);
      }
    }
  }

  private void readDataLine(List<String> tokens, int lineNumber) throws IOException {
    if (tokens.get(0).equals("{")) {
      throw new IOException("Sparse instances are not supported, line " + lineNumber);
    }
    if (tokens.size() != numAttributes()) {
      throw new IOException("Expected " + numAttributes() + " values, found " + tokens.size()
          + ", line " + lineNumber);
    }
    float[] values = new float[numAttributes()];
    for (int i = 0; i < values.length; i++) {
      String token = tokens.get(i);
      Attribute a = attribute(i);
      if (token.equals("?")) {
        values[i] = Float.NaN;
      } else if (a.isNominal()) {
        int index = a.indexOfValue(token);
        if (index < 0) {
          throw new IOException("Nominal value " + token + " not declared for attribute " + a.name()
              + ", line " + lineNumber);
        }
        values[i] = index;
      } else {
        try {
          // Values are parsed and kept as float, so digits beyond float precision are lost, unlike
          // Weka, whose instances hold doubles.
          values[i] = Float.parseFloat(token);
        } catch (NumberFormatException e) {
          throw new IOException("Number expected for attribute " + a.name() + ", found " + token
              + ", line " + lineNumber);
        }
      }
    }
    Instance instance = new Instance(1, values);
    instance.setDataset(this);
    m_Instances.add(instance);
  }

  /**
   * Splits an ARFF line at blanks and commas; quoted parts stay whole, '{' and '}' are tokens of
   * their own and '%' starts a comment.
   */
  private static List<String> tokenize(String line, int lineNumber) throws IOException {
    ArrayList<String> tokens = new ArrayList<String>();
    int i = 0;
    int n = line.length();
    while (i < n) {
      char c = line.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
      } else if (c == '%') {
        break;
      } else if (c == '{' || c == '}') {
        tokens.add(String.valueOf(c));
        i++;
      } else if (c == '\'' || c == '"') {
        StringBuffer token = new StringBuffer();
        i++;
        while (i < n && line.charAt(i) != c) {
          if (line.charAt(i) == '\\' && i + 1 < n) {
            i++;
          }
          token.append(line.charAt(i++));
        }
        if (i >= n) {
          throw new IOException("Unterminated quote, line " + lineNumber);
        }
        i++;
        tokens.add(token.toString());
      } else {
        int start = i;
        while (i < n && !Character.isWhitespace(line.charAt(i)) && ",{}%".indexOf(line.charAt(i)) < 0) {
          i++;
        }
        tokens.add(line.substring(start, i));
      }
    }
    return tokens;
  }
}
