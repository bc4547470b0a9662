/*
 * Checks that ARFF text is parsed into Instances and printed back, and that stratified
 * cross-validation folds partition the data. Text is read through a StringReader, so no file is
 * needed. The printout is checked literally and also by parsing it again.
 */
package weka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class InstancesTest {

  @Test
  public void readsQuotedNamesCommentsMissingAndNominalValuesAndWritesThemBack() throws Exception {
    // Covers a comment line, quoted names, a quoted nominal value with a space, a missing value
    // and a trailing comment; "real" is expected back as "numeric".
    String arff = "% a comment\n@RELATION 'two words'\n@attribute 'x y' real\n@attribute c {no, 'ye s'}\n"
        + "@data\n1.5, 'ye s'\n? no % trailing\n";
    Instances data = new Instances(new StringReader(arff));
    data.setLastAttributeAsClass();
    assertEquals("two words", data.relationName());
    assertEquals(2, data.numInstances());
    assertEquals(2, data.numClasses());
    // "ye s" is the second declared value, so its class value is the index 1.0.
    assertEquals(1.0, data.instance(0).classValue(), 0);
    assertTrue(data.instance(1).isMissing(0));
    assertEquals("@attribute c {no,'ye s'}", data.attribute(1).toString());
    assertEquals("@relation 'two words'\n\n@attribute 'x y' numeric\n@attribute c {no,'ye s'}\n\n@data\n"
        + "1.5,'ye s'\n?,no\n", data.toString());
    assertEquals(data.toString(), new Instances(new StringReader(data.toString())).toString());

    try {
      new Instances(new StringReader("@relation r\n@attribute c {a,b}\n@data\na\nz\n"));
      fail();
    } catch (IOException e) {
      assertEquals("Nominal value z not declared for attribute c, line 5", e.getMessage());
    }
  }

  @Test
  public void stratifiedFoldsSplitEveryInstanceOnceWithBothClassesInEachFold() throws Exception {
    StringBuilder arff = new StringBuilder("@relation r\n@attribute x numeric\n@attribute c {a,b}\n@data\n");
    for (int i = 0; i < 10; i++) {
      // Four rows are class a and six are class b. Each row has a distinct x from 0 to 9, so x
      // identifies the row.
      arff.append(i).append(i < 4 ? ",a\n" : ",b\n");
    }
    Instances data = new Instances(new StringReader(arff.toString()));
    data.setLastAttributeAsClass();
    data.stratify(3);
    Set<Double> seen = new HashSet<Double>();
    for (int fold = 0; fold < 3; fold++) {
      Instances test = data.testCV(3, fold);
      assertEquals(10 - test.numInstances(), data.trainCV(3, fold).numInstances());
      Set<Double> classes = new HashSet<Double>();
      for (int i = 0; i < test.numInstances(); i++) {
        assertTrue(seen.add(test.instance(i).value(0)));
        classes.add(test.instance(i).classValue());
      }
      assertEquals(2, classes.size());
    }
    assertEquals(10, seen.size());
  }
}
