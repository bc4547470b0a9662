package weka.classifiers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrinaryECOCMatrixTest {

  @Test
  public void layoutsAndRangesOfTheCodes() {
    TrinaryECOCMatrix allPairs = new TrinaryECOCMatrix(1, 4, null);
    assertTrue(allPairs.isAllPairs());
    assertEquals(6, allPairs.getNumberOfBinaryClassifiers());
    // columns (0,1),(0,2),(0,3),(1,2),(1,3),(2,3), +1 for the first class of the pair
    assertEquals("1 1 1 0 0 0\n-1 0 0 1 1 0\n0 -1 0 -1 0 1\n0 0 -1 0 -1 -1\n", allPairs.toString());
    assertEquals("2", allPairs.getIndicesOfPositiveEntries(3));
    assertEquals("1,4", allPairs.getIndicesOfZeroEntries(3));

    TrinaryECOCMatrix oneVsRest = new TrinaryECOCMatrix(0, 3, null);
    assertFalse(oneVsRest.isAllPairs());
    assertEquals("", oneVsRest.getIndicesOfZeroEntries(1));

    // 1 vs 2 out of 4: 4 * C(3,2) codes; 2 vs 2 out of 4: C(4,2) / 2 (a code and its negation once)
    assertEquals(12, new TrinaryECOCMatrix(4, 1, 2).getNumberOfBinaryClassifiers());
    assertEquals(3, new TrinaryECOCMatrix(4, 2, 2).getNumberOfBinaryClassifiers());
  }

  @Test
  public void decodingRules() {
    TrinaryECOCMatrix m = new TrinaryECOCMatrix(1, 3, null); // (0,1) (0,2) (1,2)
    double[] scores = {0.5, -2.0, 1.0}; // 0 beats 1, 2 beats 0, 1 beats 2: a circular triad
    assertArrayEquals(new int[] {1, 1, 1}, m.getNumberOfVictoriesPerClassGivenRawScores(scores));
    assertArrayEquals(new int[] {1, -1, 0}, m.getBinaryResultsGivenRawScores(scores, 0));
    double[] p = {1, 0, 1};
    assertArrayEquals(new double[] {1.5, 1.5, 1.5}, m.getHammingDistances(p), 1e-12);
    assertArrayEquals(new double[] {1, 1, 1}, m.getNumberOfVictoriesPerClassGivenProbabilities(p), 1e-12);
    // linear loss -z summed over the codes: class 0 gets -0.5 + 2 + 0
    LossDistortion linear = z -> -z;
    assertArrayEquals(new double[] {1.5, -0.5, -1.0}, m.getLossBasedDistancePerClass(scores, linear), 1e-12);
    // DDAG: (0,2) first, p = 0 removes 0; then (1,2), p = 1 keeps 1
    assertEquals(1, m.oldgetDDAGDecision(p));
    assertEquals(2, m.oldgetDDAGDecision(new double[] {1, 0, 0}));
    assertEquals(-1, new TrinaryECOCMatrix(0, 3, null).oldgetDDAGDecision(new double[] {1, 0, 0}));
  }
}
