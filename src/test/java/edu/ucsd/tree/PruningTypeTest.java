package edu.ucsd.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cut of each pruning type (FrameDecoder.getThreshold) on 100 scores 0, -1, ..., -99. */
public class PruningTypeTest {

  private static int kept(Decoder.PruningType type, Decoder d) {
    float[] scores = new float[100];
    for (int i = 0; i < 100; i++) {
      scores[i] = -i;
    }
    d.setThresholdMode(10, 5, type, 1000);
    d.setERPConstants(2, 10);
    float cut = FrameDecoder.getThreshold(d, scores, 100, 0);
    int n = 0;
    for (float s : scores) {
      n += (s >= cut) ? 1 : 0;
    }
    assertEquals(n, d.m_ntotalTokens);
    return n;
  }

  @Test
  public void testEachTypeCutsWhereItsRuleSays() {
    Decoder d = new Decoder() {
      public String mostLikelySentence(float[][] data, Object context) {
        return null;
      }
    };
    assertEquals(100, kept(Decoder.PruningType.PROBABILITY, d));
    assertEquals(90, d.m_noverMax);
    // bins of 1000/256: the best 10 fit in bins 0-2 (12 scores do not)
    assertEquals(8, kept(Decoder.PruningType.HISTOGRAM, d));
    assertEquals(12, kept(Decoder.PruningType.CUSTOM, d));
    assertEquals(2, d.m_noverMax);
    // the log of the rank grows by log(100)/99 a unit: the cut lies at 99*(log 10 -+ log 2)/log 100
    assertEquals(35, kept(Decoder.PruningType.ERP_EFFICIENT, d));
    assertEquals(65, kept(Decoder.PruningType.ERP_CONSERVATIVE, d));
    assertEquals(35, kept(Decoder.PruningType.ERP_MINMAX, d));
    assertEquals(0, d.m_ntotalRepeatedFrames);
  }
}
