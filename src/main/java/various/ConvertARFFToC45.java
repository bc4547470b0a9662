package various;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import weka.core.Instance;
import weka.core.Instances;

/**
 * Writes Weka instances in C4.5 (and Ripper) data format, the inverse of ConvertC45ToARFF: one
 * line per instance, the values separated by commas, the class last, "?" for a missing value and
 * a period at the end.
 */
public class ConvertARFFToC45
{
  /**
   * Gives every attribute a name C4.5 accepts: characters other than letters, digits, '_' and
   * '-' become '_'. The same names always give the same result.
   */
  public static void renameAttributes(Instances instances)
  {
    for (int i = 0; i < instances.numAttributes(); i++)
    {
      String name = instances.attribute(i).name();
      String safe = name.replaceAll("[^A-Za-z0-9_-]", "_");
      if (!safe.equals(name))
        instances.renameAttribute(i, safe);
    }
  }

  /** Writes the instances to the file in C4.5 data format, the class last. */
  public static void write(Instances instances, String fileName) throws IOException
  {
    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
    try
    {
      int nclassIndex = instances.classIndex() >= 0 ? instances.classIndex() : instances.numAttributes() - 1;
      for (int i = 0; i < instances.numInstances(); i++)
      {
        Instance instance = instances.instance(i);
        StringBuffer line = new StringBuffer();
        for (int k = 0; k < instances.numAttributes(); k++)
        {
          if (k == nclassIndex)
            continue;
          line.append(instance.stringValue(k)).append(',');
        }
        line.append(instance.stringValue(nclassIndex)).append('.');
        bufferedWriter.write(line.toString());
        bufferedWriter.newLine();
      }
    }
    finally
    {
      bufferedWriter.close();
    }
  }
}
