/*
 * Replacement of weka.filters.Filter (Weka 3.2-era), written from its callers: the 3.2 batch
 * protocol (setInputFormat, input, batchFinished, output), useFilter, and the command-line
 * drivers filterFile and batchFilterFile. A filter that measures statistics keeps those of its
 * first batch for later batches.
 */
package weka.filters;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;

public abstract class Filter implements Serializable {

  private Instances m_InputFormat;
  private Instances m_OutputFormat;
  private LinkedList<Instance> m_OutputQueue = new LinkedList<Instance>();

  /** True when the next input starts a new batch. */
  protected boolean m_NewBatch = true;

  /**
   * Sets the format of the input instances. Returns true if the output format is known at once.
   */
  public boolean setInputFormat(Instances instanceInfo) throws Exception {
    m_InputFormat = new Instances(instanceInfo, 0);
    m_OutputFormat = null;
    m_OutputQueue = new LinkedList<Instance>();
    m_NewBatch = true;
    return false;
  }

  /** The buffered input instances (with the input header). */
  protected Instances getInputFormat() {
    return m_InputFormat;
  }

  protected void setOutputFormat(Instances outputFormat) {
    m_OutputFormat = outputFormat == null ? null : new Instances(outputFormat, 0);
  }

  /** The output header (no instances). */
  public Instances getOutputFormat() {
    if (m_OutputFormat == null) {
      throw new IllegalStateException("No output format defined.");
    }
    return new Instances(m_OutputFormat, 0);
  }

  public boolean isOutputFormatDefined() {
    return m_OutputFormat != null;
  }

  /** Queues an instance for output, in the output format. */
  protected void push(Instance instance) {
    if (instance != null) {
      instance.setDataset(m_OutputFormat);
      m_OutputQueue.add(instance);
    }
  }

  protected void resetQueue() {
    m_OutputQueue = new LinkedList<Instance>();
  }

  protected void bufferInput(Instance instance) {
    if (instance != null) {
      m_InputFormat.add(instance);
    }
  }

  protected void flushInput() {
    m_InputFormat.delete();
  }

  /**
   * Takes one instance. Returns true if a filtered instance is ready for output. This default
   * buffers until batchFinished.
   */
  public boolean input(Instance instance) throws Exception {
    if (m_InputFormat == null) {
      throw new IllegalStateException("No input instance format defined");
    }
    if (m_NewBatch) {
      resetQueue();
      m_NewBatch = false;
    }
    bufferInput(instance);
    return false;
  }

  /** Ends a batch. Returns true if there are instances to output. */
  public boolean batchFinished() throws Exception {
    if (m_InputFormat == null) {
      throw new IllegalStateException("No input instance format defined");
    }
    flushInput();
    m_NewBatch = true;
    return numPendingOutput() != 0;
  }

  /** The next filtered instance, or null. */
  public Instance output() {
    if (m_OutputQueue.isEmpty()) {
      return null;
    }
    return m_OutputQueue.removeFirst();
  }

  public int numPendingOutput() {
    return m_OutputQueue.size();
  }

  /** Filters a whole dataset as one batch. */
  public static Instances useFilter(Instances data, Filter filter) throws Exception {
    for (int i = 0; i < data.numInstances(); i++) {
      filter.input(data.instance(i));
    }
    filter.batchFinished();
    Instances newData = filter.getOutputFormat();
    Instance processed;
    while ((processed = filter.output()) != null) {
      newData.add(processed);
    }
    return newData;
  }

  private static String makeOptionString(Filter filter) {
    StringBuffer text = new StringBuffer("\nGeneral options:\n\n");
    text.append("-h\n\tGet help on available options.\n");
    text.append("-i <filename>\n\tThe name of the file containing input instances.\n");
    text.append("-o <filename>\n\tThe name of the file output instances will be written to.\n");
    text.append("-c <class index>\n\tThe number of the attribute to use as the class.\n"
        + "\t\"first\" and \"last\" are also valid entries.\n");
    text.append("\nBatch mode (-b):\n\n");
    text.append("-r <filename>\n\tThe second input file, filtered with the first file's statistics.\n");
    text.append("-s <filename>\n\tThe file the second output is written to.\n");
    return text.toString();
  }

  private static void setClassIndex(String classIndex, Instances data) {
    if (classIndex.length() == 0) {
      return;
    }
    if (classIndex.equals("first")) {
      data.setClassIndex(0);
    } else if (classIndex.equals("last")) {
      data.setClassIndex(data.numAttributes() - 1);
    } else {
      data.setClassIndex(Integer.parseInt(classIndex) - 1);
    }
  }

  private static PrintWriter openOutput(String fileName) throws Exception {
    return fileName.length() == 0 ? new PrintWriter(System.out) : new PrintWriter(new FileOutputStream(fileName));
  }

  private static void closeOutput(PrintWriter output, String fileName) {
    if (fileName.length() == 0) {
      output.flush();
    } else {
      output.close();
    }
  }

  /** Passes the options to the filter; throws if any is left over or help was asked for. */
  private static void setFilterOptions(Filter filter, String[] options, boolean helpRequest)
      throws Exception {
    if (filter instanceof OptionHandler) {
      ((OptionHandler) filter).setOptions(options);
    }
    Utils.checkForRemainingOptions(options);
    if (helpRequest) {
      throw new Exception("Help requested.\n");
    }
  }

  /**
   * Filters one batch, writing header and instances to the named file (stdout if ""). The first
   * batch sets the input format; a later one uses what the first set up.
   */
  private static void filterBatch(Filter filter, Instances data, String outName, boolean firstBatch)
      throws Exception {
    PrintWriter output = openOutput(outName);
    boolean printedHeader = false;
    if (firstBatch ? filter.setInputFormat(data) : filter.isOutputFormatDefined()) {
      output.println(filter.getOutputFormat().toString());
      printedHeader = true;
    }
    for (int i = 0; i < data.numInstances(); i++) {
      if (filter.input(data.instance(i))) {
        if (!printedHeader) {
          throw new Error("Filter didn't return true from setInputFormat() earlier!");
        }
        output.println(filter.output().toString());
      }
    }
    if (filter.batchFinished()) {
      if (!printedHeader) {
        output.println(filter.getOutputFormat().toString());
      }
      while (filter.numPendingOutput() > 0) {
        output.println(filter.output().toString());
      }
    }
    closeOutput(output, outName);
  }

  /**
   * Filters an ARFF file from the command line: -i input (else stdin), -o output (else stdout),
   * -c class index, -h help.
   */
  public static void filterFile(Filter filter, String[] options) throws Exception {
    Instances data;
    String outfileName;
    try {
      boolean helpRequest = Utils.getFlag('h', options);
      String infileName = Utils.getOption('i', options);
      outfileName = Utils.getOption('o', options);
      String classIndex = Utils.getOption('c', options);
      setFilterOptions(filter, options, helpRequest);
      data = infileName.length() != 0 ? new Instances(infileName)
          : new Instances(new java.io.InputStreamReader(System.in));
      setClassIndex(classIndex, data);
    } catch (Exception ex) {
      throw new Exception('\n' + ex.getMessage() + makeOptionString(filter));
    }
    filterBatch(filter, data, outfileName, true);
  }

  /**
   * Filters two ARFF files from the command line, the second with what the first batch set up:
   * -i first input, -o first output, -r second input, -s second output, -c class index.
   */
  public static void batchFilterFile(Filter filter, String[] options) throws Exception {
    Instances firstData;
    Instances secondData;
    String firstOutName;
    String secondOutName;
    try {
      boolean helpRequest = Utils.getFlag('h', options);
      String fileName = Utils.getOption('i', options);
      if (fileName.length() == 0) {
        throw new Exception("No first input file given.\n");
      }
      firstData = new Instances(fileName);
      fileName = Utils.getOption('r', options);
      if (fileName.length() == 0) {
        throw new Exception("No second input file given.\n");
      }
      secondData = new Instances(fileName);
      firstOutName = Utils.getOption('o', options);
      secondOutName = Utils.getOption('s', options);
      String classIndex = Utils.getOption('c', options);
      setFilterOptions(filter, options, helpRequest);
      if (firstData.numAttributes() != secondData.numAttributes()) {
        throw new Exception("Input file formats differ.\n");
      }
      setClassIndex(classIndex, firstData);
      setClassIndex(classIndex, secondData);
    } catch (Exception ex) {
      throw new Exception('\n' + ex.getMessage() + makeOptionString(filter));
    }
    filterBatch(filter, firstData, firstOutName, true);
    filterBatch(filter, secondData, secondOutName, false);
  }
}
