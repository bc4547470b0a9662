/*
 * Replacement of weka.core.FastVector (Weka 3.2-era), the list Weka 3.2 code builds headers with:
 * only what new Attribute / new Instances take.
 */
package weka.core;

import java.io.Serializable;
import java.util.ArrayList;

public class FastVector implements Serializable {

  private final ArrayList<Object> m_Objects;

  public FastVector() {
    m_Objects = new ArrayList<Object>();
  }

  public FastVector(int capacity) {
    m_Objects = new ArrayList<Object>(capacity);
  }

  public void addElement(Object element) {
    m_Objects.add(element);
  }

  public Object elementAt(int index) {
    return m_Objects.get(index);
  }

  public int size() {
    return m_Objects.size();
  }
}
