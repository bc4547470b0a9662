/*
 * Checks filters on data with numeric a, nominal b and nominal class c. Each filter takes the
 * training format, runs on the training rows and then on test rows. The expected rows show what it
 * changes; rows prints one instance per line.
 */
package weka.filters;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import org.junit.Test;
import weka.core.Instances;

public class FilterTest {

  private static Instances data(String rows) throws Exception {
    Instances data = new Instances(new StringReader(
        "@relation r\n@attribute a numeric\n@attribute b {u,v,w}\n@attribute c {x,y,z}\n@data\n" + rows));
    data.setLastAttributeAsClass();
    return data;
  }

  @Test
  public void laterBatchesUseTheFirstBatchsStatisticsAndTheClassIsLeftAlone() throws Exception {
    Instances train = data("0,u,x\n?,v,y\n4,v,z\n");
    Instances test = data("8,?,x\n");
    ReplaceMissingValuesFilter missing = new ReplaceMissingValuesFilter();
    missing.setInputFormat(train);
    NormalizationFilter normalization = new NormalizationFilter();
    normalization.setInputFormat(train);
    StandardizeFilter standardize = new StandardizeFilter();
    standardize.setInputFormat(train);
    // The missing a becomes 2, the mean of 0 and 4. In the test row, the missing b becomes v, the
    // commonest training value. The class is untouched.
    assertEquals("0,u,x\n2,v,y\n4,v,z\n", rows(Filter.useFilter(train, missing)));
    assertEquals("8,v,x\n", rows(Filter.useFilter(test, missing)));
    assertEquals("0,u,x\n?,v,y\n1,v,z\n", rows(Filter.useFilter(train, normalization)));
    // a is scaled by the training range 0 to 4, so 8 gives 2 with no clipping; missing values stay
    // missing.
    assertEquals("2,?,x\n", rows(Filter.useFilter(test, normalization)));
    Filter.useFilter(train, standardize);
    // Training a has mean 2 and, over its two known values, sample standard deviation 2.828, so 8
    // gives 6 / 2.828 = 2.12132.
    assertEquals("2.12132,?,x\n", rows(Filter.useFilter(test, standardize)));
  }

  @Test
  public void attributeInstanceIndicatorAndBinaryFiltersReshapeTheData() throws Exception {
    Instances train = data("1,u,x\n2,w,y\n3,v,z\n");
    AttributeFilter attributes = new AttributeFilter();
    attributes.setAttributeIndicesArray(new int[] {1});
    attributes.setInvertSelection(false);
    attributes.setInputFormat(train);
    Instances removed = Filter.useFilter(train, attributes);
    assertEquals(1, removed.classIndex());
    // Index 1 (b) is removed, and the class moves from index 2 to 1.
    assertEquals("1,x\n2,y\n3,z\n", rows(removed));

    InstanceFilter instances = new InstanceFilter();
    instances.setAttributeIndex(2);
    instances.setNominalIndices("2");
    instances.setInputFormat(train);
    instances.setInvertSelection(true);
    // Nominal index "2" is y, counting from 1. With inversion set after setInputFormat, the row
    // holding y is dropped.
    assertEquals("1,u,x\n3,v,z\n", rows(Filter.useFilter(train, instances)));

    MakeIndicatorFilter indicator = new MakeIndicatorFilter();
    indicator.setAttributeIndex(2);
    indicator.setValueIndices("1,3");
    indicator.setNumeric(false);
    indicator.setInputFormat(train);
    Instances indicated = Filter.useFilter(train, indicator);
    assertEquals(2, indicated.numClasses());
    // Values 1 and 3 of c (x and z) become pos, and y becomes neg. Quotes are stripped so the
    // check ignores how the names are quoted.
    assertEquals("1,u,pos_1,3\n2,w,neg_1,3\n3,v,pos_1,3\n", rows(indicated).replace("'", ""));

    NominalToBinaryFilter binary = new NominalToBinaryFilter();
    binary.setInputFormat(train);
    Instances binarized = Filter.useFilter(train, binary);
    assertEquals("b=w", binarized.attribute(3).name());
    // b's three values become one-hot columns b=u, b=v and b=w at indices 1 to 3, and the class
    // moves to index 4, still nominal.
    assertEquals("1,1,0,0,x\n2,0,0,1,y\n3,0,1,0,z\n", rows(binarized));
  }

  private static String rows(Instances data) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < data.numInstances(); i++) {
      text.append(data.instance(i)).append('\n');
    }
    return text.toString();
  }
}
