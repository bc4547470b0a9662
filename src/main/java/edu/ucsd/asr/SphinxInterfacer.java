/*
 * Turns a set of shared continuous HMMs into a Sphinx-3 model directory. writeSetOfSharedHMMs, the
 * only public method, sorts the models into base phones and triphones and renumbers the shared
 * states (senones) and transition matrices in order of first use. It then passes those numberings
 * to writeModelDefinition, which builds the text mdef row by row with appendModel. writeGaussians
 * and writeTransitionMatrices write the binary files, each opened through openS3File. The
 * numbering must be finished before any file is written, because the mdef rows refer to the new
 * indices, not the set's own ones.
 */
package edu.ucsd.asr;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes HMMs as a Sphinx-3 continuous model directory: the text model
 * definition "mdef" and the binary files "means", "variances",
 * "mixture_weights" and "transition_matrices". Binary files have the s3
 * header ("s3", "version 1.0", "endhdr"), the byte-order word 0x11223344
 * and then the counts and float32 data, big-endian.
 */
public class SphinxInterfacer
{
  /**
   * Base phones with one of these labels get the "filler" attribute; the match is case-sensitive,
   * which is why both "sil" and "SIL" are listed.
   */
  private static final String[] m_fillers = {"sil", "sp", "pau", "h#", "SIL", "<sil>"};

  /**
   * Logical models without context become base phones and l-c+r models
   * triphones. All models must have the same number of emitting states;
   * mixtures with fewer Gaussians than the largest are padded with
   * zero-weight copies.
   */
  public static void writeSetOfSharedHMMs(SetOfSharedContinuousHMMs set, String outputDirectory)
  {
    outputDirectory = FileNamesAndDirectories.forceEndingWithSlash(outputDirectory);
    FileNamesAndDirectories.createDirectoriesIfNecessary(outputDirectory);
    TableOfLabels table = set.getTableOfLabels();
    int nmodels = table.getNumberOfEntries();
    // Model 0 sets the number of emitting states that every other model is checked against in the
    // loop below.
    int nemitting = set.getStateIndices(0).length;
    // base phones first, then triphones
    Vector base = new Vector();
    Vector baseNames = new Vector();
    Vector triphones = new Vector();
    for (int i = 0; i < nmodels; i++)
    {
      if (set.getStateIndices(i).length != nemitting)
        End.throwError("Sphinx needs the same number of states in all models: " +
          table.getFirstLabel(i) + " has " + set.getStateIndices(i).length + ", not " + nemitting);
      String label = table.getFirstLabel(i);
      // A label is a base phone only when it has no left and no right context, so a label with
      // just one context goes with the triphones.
      if (TableOfLabels.getLeftContextPhone(label) == null && TableOfLabels.getRightContextPhone(label) == null)
      {
        base.addElement(Integer.valueOf(i));
        baseNames.addElement(label);
      }
      else
        triphones.addElement(Integer.valueOf(i));
    }
    // a triphone whose central phone is not a model gives its states to a new base phone
    for (int k = 0; k < triphones.size(); k++)
    {
      int i = ((Integer) triphones.elementAt(k)).intValue();
      String central = TableOfLabels.getCentralPhoneIfTriphone(table.getFirstLabel(i));
      // Example: with triphones a-b+c and d-b+e and no model b, a-b+c is added to the base list
      // under the name b and also stays a triphone; d-b+e adds nothing because b is then in
      // baseNames.
      if (!baseNames.contains(central))
      {
        base.addElement(Integer.valueOf(i));
        baseNames.addElement(central);
      }
    }
    // senones and transition matrices numbered in order of use, base phones first
    int[] nsenone = new int[set.getNumberOfStates()];
    // -1 marks a state or matrix that has no Sphinx number yet, so a state shared by several
    // models gets a single number.
    java.util.Arrays.fill(nsenone, -1);
    int[] ntmat = new int[set.getNumberOfTransitionMatrices()];
    java.util.Arrays.fill(ntmat, -1);
    Vector senones = new Vector();
    Vector tmats = new Vector();
    int ntiedCIStates = 0;
    for (int pass = 0; pass < 2; pass++)
    {
      // Pass 0 numbers the base phones first, so their senones take indices 0 to ntiedCIStates-1,
      // as the n_tied_ci_state count in the mdef needs.
      Vector models = (pass == 0) ? base : triphones;
      for (int k = 0; k < models.size(); k++)
      {
        int i = ((Integer) models.elementAt(k)).intValue();
        int[] nstates = set.getStateIndices(i);
        for (int j = 0; j < nstates.length; j++)
          if (nsenone[nstates[j]] == -1)
          {
            nsenone[nstates[j]] = senones.size();
            senones.addElement(set.getStates()[nstates[j]]);
          }
        int t = set.getTransitionMatrixIndex(i);
        if (ntmat[t] == -1)
        {
          ntmat[t] = tmats.size();
          tmats.addElement(set.getTransitionMatrixProbabilities(t));
        }
      }
      // Example: if the base phones use 9 distinct states, ntiedCIStates is 9 and the states used
      // only by triphones are numbered from 9 upward.
      if (pass == 0)
        ntiedCIStates = senones.size();
    }
    writeModelDefinition(outputDirectory + "mdef", set, base, baseNames, triphones, nsenone, ntmat,
      senones.size(), ntiedCIStates, tmats.size(), nemitting);
    MixtureOfGaussianPDFs[] mixtures = new MixtureOfGaussianPDFs[senones.size()];
    senones.copyInto(mixtures);
    writeGaussians(outputDirectory, mixtures);
    float[][][] ftmats = new float[tmats.size()][][];
    tmats.copyInto(ftmats);
    writeTransitionMatrices(outputDirectory + "transition_matrices", ftmats, nemitting);
  }

  private static boolean isFiller(String label)
  {
    for (int i = 0; i < m_fillers.length; i++)
      if (m_fillers[i].equals(label))
        return true;
    return false;
  }

  private static void writeModelDefinition(String fileName, SetOfSharedContinuousHMMs set, Vector base,
    Vector baseNames, Vector triphones, int[] nsenone, int[] ntmat, int ntiedStates, int ntiedCIStates,
    int ntiedTmats, int nemitting)
  {
    String nl = IO.m_NEW_LINE;
    TableOfLabels table = set.getTableOfLabels();
    StringBuffer sb = new StringBuffer();
    sb.append("0.3").append(nl);
    sb.append(base.size()).append(" n_base").append(nl);
    sb.append(triphones.size()).append(" n_tri").append(nl);
    // Each row maps nemitting senones plus the closing "N" written by appendModel; for example, 40
    // models with 3 emitting states give 160.
    sb.append((base.size() + triphones.size()) * (nemitting + 1)).append(" n_state_map").append(nl);
    sb.append(ntiedStates).append(" n_tied_state").append(nl);
    sb.append(ntiedCIStates).append(" n_tied_ci_state").append(nl);
    sb.append(ntiedTmats).append(" n_tied_tmat").append(nl);
    sb.append("#").append(nl);
    sb.append("# Columns definitions").append(nl);
    sb.append("#base lft  rt p attrib tmat      ... state id's ...").append(nl);
    for (int k = 0; k < base.size(); k++)
    {
      int i = ((Integer) base.elementAt(k)).intValue();
      String name = (String) baseNames.elementAt(k);
      // Base phone rows have no contexts and no word position, so all three of those columns are
      // "-".
      appendModel(sb, name, "-", "-", "-", isFiller(name) ? "filler" : "n/a", set, i, nsenone, ntmat);
    }
    for (int k = 0; k < triphones.size(); k++)
    {
      int i = ((Integer) triphones.elementAt(k)).intValue();
      String label = table.getFirstLabel(i);
      String left = TableOfLabels.getLeftContextPhone(label);
      String right = TableOfLabels.getRightContextPhone(label);
      // Every triphone row gets the position "i"; a missing context is written as "-".
      appendModel(sb, TableOfLabels.getCentralPhoneIfTriphone(label), (left == null) ? "-" : left,
        (right == null) ? "-" : right, "i", "n/a", set, i, nsenone, ntmat);
    }
    IO.writeStringToFile(fileName, sb.toString());
  }

  private static void appendModel(StringBuffer sb, String base, String left, String right, String position,
    String attribute, SetOfSharedContinuousHMMs set, int nmodel, int[] nsenone, int[] ntmat)
  {
    sb.append(base).append('\t').append(left).append('\t').append(right).append('\t').append(position)
      .append('\t').append(attribute).append('\t').append(ntmat[set.getTransitionMatrixIndex(nmodel)]);
    int[] nstates = set.getStateIndices(nmodel);
    for (int j = 0; j < nstates.length; j++)
      sb.append('\t').append(nsenone[nstates[j]]);
    sb.append("\tN").append(IO.m_NEW_LINE);
  }

  private static DataOutputStream openS3File(String fileName) throws IOException
  {
    // DataOutputStream writes big-endian, so the byte-order word lets a reader check the byte
    // order of the counts and floats that follow.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
    out.writeBytes("s3\nversion 1.0\nendhdr\n");
    out.writeInt(0x11223344);
    return out;
  }

  private static void writeGaussians(String directory, MixtureOfGaussianPDFs[] mixtures)
  {
    int ndensity = 0;
    for (int s = 0; s < mixtures.length; s++)
      ndensity = Math.max(ndensity, mixtures[s].getNumberOfGaussians());
    // The dimension of the first mixture is used for all mixtures.
    int nD = mixtures[0].getSpaceDimension();
    try
    {
      for (int file = 0; file < 2; file++)
      {
        DataOutputStream out = openS3File(directory + ((file == 0) ? "means" : "variances"));
        // The counts are the number of senones, one feature stream, the densities per senone, the
        // dimension, and then the total number of floats; for example, 100 senones with 8
        // densities of 39 values give 31200.
        out.writeInt(mixtures.length);
        out.writeInt(1);
        out.writeInt(ndensity);
        out.writeInt(nD);
        out.writeInt(mixtures.length * ndensity * nD);
        for (int s = 0; s < mixtures.length; s++)
        {
          GaussianPDF[] gaussians = mixtures[s].getGaussians();
          for (int m = 0; m < ndensity; m++)
          {
            // A mixture with fewer Gaussians is padded with copies of its Gaussian 0; these copies
            // get weight 0 in mixture_weights.
            GaussianPDF g = gaussians[(m < gaussians.length) ? m : 0];
            float[] f = (file == 0) ? g.getMean() : g.getVariances();
            for (int k = 0; k < nD; k++)
              out.writeFloat(f[k]);
          }
        }
        out.close();
      }
      DataOutputStream out = openS3File(directory + "mixture_weights");
      out.writeInt(mixtures.length);
      out.writeInt(1);
      out.writeInt(ndensity);
      // The weights file has one weight per density, so the total count has no dimension factor.
      out.writeInt(mixtures.length * ndensity);
      for (int s = 0; s < mixtures.length; s++)
      {
        float[] fweights = mixtures[s].getComponentsWeights();
        for (int m = 0; m < ndensity; m++)
          out.writeFloat((m < fweights.length) ? fweights[m] : 0.0f);
      }
      out.close();
    }
    catch (IOException e)
    {
      // The message names the directory only, because the failure can happen in any of the three
      // files.
      End.throwError("Could not write Sphinx files in " + directory + ": " + e.getMessage());
    }
  }

  /** Each matrix without its entry state: N rows (emitting states) by N+1 columns (with the exit). */
  private static void writeTransitionMatrices(String fileName, float[][][] ftmats, int nemitting)
  {
    try
    {
      DataOutputStream out = openS3File(fileName);
      out.writeInt(ftmats.length);
      out.writeInt(nemitting);
      out.writeInt(nemitting + 1);
      out.writeInt(ftmats.length * nemitting * (nemitting + 1));
      // Row and column 0 are skipped because they belong to the entry state; columns run to
      // nemitting+1 to keep the exit state, so each matrix must have at least nemitting+2 rows and
      // columns.
      for (int k = 0; k < ftmats.length; k++)
        for (int i = 1; i <= nemitting; i++)
          for (int j = 1; j <= nemitting + 1; j++)
            out.writeFloat(ftmats[k][i][j]);
      out.close();
    }
    catch (IOException e)
    {
      End.throwError("Could not write " + fileName + ": " + e.getMessage());
    }
  }
}
