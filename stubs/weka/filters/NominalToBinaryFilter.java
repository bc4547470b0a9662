/*
 * Replacement of weka.filters.NominalToBinaryFilter (Weka 3.2-era), written from its callers:
 * every nominal attribute but the class becomes numeric: a two-valued one a single 0/1
 * attribute, a k-valued one k indicator attributes "name=value".
 */
package weka.filters;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class NominalToBinaryFilter extends SimpleBatchFilter {

  private Instances m_Input;
  private int m_NumOut;

  protected Instances outputFormatFor(Instances input) {
    m_Input = new Instances(input, 0);
    FastVector atts = new FastVector();
    int classIndex = -1;
    for (int j = 0; j < input.numAttributes(); j++) {
      Attribute a = input.attribute(j);
      if (j == input.classIndex()) {
        classIndex = atts.size();
        atts.addElement(copyOf(a));
      } else if (a.isNumeric() || a.numValues() <= 2) {
        atts.addElement(new Attribute(a.name()));
      } else {
        // Each k-valued attribute gets k indicators, whatever the class type; Weka's filter
        // instead builds k-1 indicators from sorted values when the class is numeric.
        for (int k = 0; k < a.numValues(); k++) {
          atts.addElement(new Attribute(a.name() + "=" + a.value(k)));
        }
      }
    }
    m_NumOut = atts.size();
    return header(input, atts, classIndex);
  }

  protected Instance convert(Instance instance) {
    float[] values = new float[m_NumOut];
    int n = 0;
    for (int j = 0; j < m_Input.numAttributes(); j++) {
      Attribute a = m_Input.attribute(j);
      float v = (float) instance.value(j);
      if (j == m_Input.classIndex() || a.isNumeric() || a.numValues() <= 2) {
        values[n++] = v;
      } else {
        for (int k = 0; k < a.numValues(); k++) {
          values[n++] = Float.isNaN(v) ? Float.NaN : (k == (int) v ? 1 : 0);
        }
      }
    }
    return withValues(instance, values);
  }
}
