/*
 * Helper of this Weka replacement (not a Weka class): the 3.2 batch protocol shared by the
 * filters below. A filter that measures statistics buffers its first batch, measures it, and
 * keeps those statistics for later batches; the others convert each instance at once.
 */
package weka.filters;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

abstract class SimpleBatchFilter extends Filter {

  /** True once the statistics are known (at once for filters without statistics). */
  private boolean m_Ready;

  /** The output header for the given input header. */
  protected abstract Instances outputFormatFor(Instances input) throws Exception;

  /** True if the first batch must be measured before instances can be converted. */
  protected boolean usesStatistics() {
    return false;
  }

  /** Measures the first batch. */
  protected void computeStatistics(Instances batch) {
  }

  /** The converted instance, or null to drop it. */
  protected abstract Instance convert(Instance instance);

  public boolean setInputFormat(Instances instanceInfo) throws Exception {
    super.setInputFormat(instanceInfo);
    setOutputFormat(outputFormatFor(instanceInfo));
    m_Ready = !usesStatistics();
    return true;
  }

  public boolean input(Instance instance) throws Exception {
    if (getInputFormat() == null) {
      throw new IllegalStateException("No input instance format defined");
    }
    if (m_NewBatch) {
      resetQueue();
      m_NewBatch = false;
    }
    if (!m_Ready) {
      bufferInput(instance);
      return false;
    }
    Instance converted = convert(instance);
    push(converted);
    return converted != null;
  }

  public boolean batchFinished() throws Exception {
    if (getInputFormat() == null) {
      throw new IllegalStateException("No input instance format defined");
    }
    if (!m_Ready) {
      Instances batch = getInputFormat();
      computeStatistics(batch);
      m_Ready = true;
      for (int i = 0; i < batch.numInstances(); i++) {
        push(convert(batch.instance(i)));
      }
    }
    flushInput();
    m_NewBatch = true;
    return numPendingOutput() != 0;
  }

  /** The index of attribute attIndex (the last if attIndex < 0), which must be nominal. */
  protected static int nominalAttribute(Instances input, int attIndex) {
    int index = attIndex < 0 ? input.numAttributes() - 1 : attIndex;
    if (!input.attribute(index).isNominal()) {
      throw new IllegalArgumentException("Attribute " + input.attribute(index).name() + " is not nominal");
    }
    return index;
  }

  /** A copy of an attribute (same name, same values). */
  protected static Attribute copyOf(Attribute a) {
    if (a.isNumeric()) {
      return new Attribute(a.name());
    }
    FastVector values = new FastVector();
    for (int i = 0; i < a.numValues(); i++) {
      values.addElement(a.value(i));
    }
    return new Attribute(a.name(), values);
  }

  /** A header with the given attributes and class index. */
  protected static Instances header(Instances input, FastVector attributes, int classIndex) {
    Instances result = new Instances(input.relationName(), attributes, 0);
    if (classIndex >= 0) {
      result.setClassIndex(classIndex);
    }
    return result;
  }

  /** A new instance with the given values and the weight of the old one. */
  protected static Instance withValues(Instance old, float[] values) {
    return new Instance(old.weight(), values);
  }
}
