/*
 * Replacement of weka.core.Instance (Weka 3.2-era, as extended by the author), written from its
 * callers: one row of a dataset, values kept as float[] (nominal values as their index, missing
 * as NaN), the class normally last.
 */
package weka.core;

import java.io.Serializable;

public class Instance implements Serializable {

  protected float[] m_AttValues;
  protected double m_Weight;
  protected Instances m_Dataset;

  /** An instance with the given weight and values; the array is kept, not copied. */
  public Instance(double weight, float[] attValues) {
    m_Weight = weight;
    m_AttValues = attValues;
  }

  /** An instance of weight 1 with all values missing. */
  public Instance(int numAttributes) {
    m_Weight = 1;
    m_AttValues = new float[numAttributes];
    java.util.Arrays.fill(m_AttValues, Float.NaN);
  }

  /** A copy with its own values and the same dataset. */
  public Instance(Instance instance) {
    m_Weight = instance.m_Weight;
    m_AttValues = instance.m_AttValues.clone();
    m_Dataset = instance.m_Dataset;
  }

  public Object copy() {
    return new Instance(this);
  }

  public Instances dataset() {
    return m_Dataset;
  }

  public void setDataset(Instances instances) {
    m_Dataset = instances;
  }

  public int numAttributes() {
    return m_AttValues.length;
  }

  public Attribute attribute(int index) {
    return m_Dataset.attribute(index);
  }

  public int classIndex() {
    return m_Dataset == null ? -1 : m_Dataset.classIndex();
  }

  public Attribute classAttribute() {
    return m_Dataset.classAttribute();
  }

  public int numClasses() {
    return m_Dataset.numClasses();
  }

  private int checkedClassIndex() {
    int index = classIndex();
    if (index < 0) {
      throw new IllegalStateException("Class index is not set");
    }
    return index;
  }

  /** The class value (the index of a nominal class). */
  public double classValue() {
    return m_AttValues[checkedClassIndex()];
  }

  public boolean classIsMissing() {
    return Float.isNaN(m_AttValues[checkedClassIndex()]);
  }

  public void setClassValue(double value) {
    m_AttValues[checkedClassIndex()] = (float) value;
  }

  public double value(int attIndex) {
    return m_AttValues[attIndex];
  }

  public double value(Attribute att) {
    return m_AttValues[att.index()];
  }

  public void setValue(int attIndex, double value) {
    m_AttValues[attIndex] = (float) value;
  }

  /** Sets a nominal value by its name. */
  public void setValue(int attIndex, String value) {
    int index = attribute(attIndex).indexOfValue(value);
    if (index < 0) {
      throw new IllegalArgumentException("Value " + value + " is not defined for " + attribute(attIndex).name());
    }
    m_AttValues[attIndex] = index;
  }

  public boolean isMissing(int attIndex) {
    return Float.isNaN(m_AttValues[attIndex]);
  }

  public void setMissing(int attIndex) {
    m_AttValues[attIndex] = Float.NaN;
  }

  public double weight() {
    return m_Weight;
  }

  public void setWeight(double weight) {
    m_Weight = weight;
  }

  /** The internal array, class value included. */
  public float[] getAttributesReference() {
    return m_AttValues;
  }

  /** A new array with all values but the last. */
  public float[] getAttributesDiscardingLastOne() {
    float[] values = new float[m_AttValues.length - 1];
    System.arraycopy(m_AttValues, 0, values, 0, values.length);
    return values;
  }

  /** A copy of all values. */
  public float[] toFloatArray() {
    return m_AttValues.clone();
  }

  public double[] toDoubleArray() {
    double[] values = new double[m_AttValues.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = m_AttValues[i];
    }
    return values;
  }

  /** The nominal value's name, or the number as text. */
  public String stringValue(int attIndex) {
    if (m_Dataset != null && attribute(attIndex).isNominal() && !isMissing(attIndex)) {
      return attribute(attIndex).value((int) m_AttValues[attIndex]);
    }
    return toString(attIndex);
  }

  /** One value as written in ARFF data. */
  public String toString(int attIndex) {
    if (isMissing(attIndex)) {
      return "?";
    }
    if (m_Dataset != null && attribute(attIndex).isNominal()) {
      return Utils.quote(attribute(attIndex).value((int) m_AttValues[attIndex]));
    }
    return Utils.doubleToString(m_AttValues[attIndex], 6);
  }

  /** The ARFF data line. */
  public String toString() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < m_AttValues.length; i++) {
      if (i > 0) {
        text.append(',');
      }
      text.append(toString(i));
    }
    return text.toString();
  }
}
