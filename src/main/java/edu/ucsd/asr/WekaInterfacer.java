package edu.ucsd.asr;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 *  Conversions from patterns to Weka instances.
 */
public class WekaInterfacer
{
	/**
	 *  One instance per frame of the pattern: numeric attributes att1..attN, then a
	 *  nominal class attribute (the class) with the given values. Every instance gets
	 *  class value nclassIndex (-1: missing).
	 */
	public static Instances getInstances(String[] labels, Pattern pattern, int nclassIndex)
	{
		int nnumberOfParameters = pattern.getNumOfParametersPerFrame();
		FastVector attributes = new FastVector(nnumberOfParameters + 1);
		for (int i = 0; i < nnumberOfParameters; i++) {
			attributes.addElement(new Attribute("att" + (i + 1)));
		}
		FastVector classValues = new FastVector(labels.length);
		for (int i = 0; i < labels.length; i++) {
			classValues.addElement(labels[i]);
		}
		attributes.addElement(new Attribute("class", classValues));
		Instances instances = new Instances("pattern", attributes, pattern.getNumOfFrames());
		instances.setClassIndex(nnumberOfParameters);
		addInstances(labels, pattern, nclassIndex, instances);
		return instances;
	}

	/**
	 *  Appends one instance per frame of the pattern, with class value nclassIndex
	 *  (-1: missing). The labels must be the class values of the instances.
	 */
	public static void addInstances(String[] labels, Pattern pattern, int nclassIndex, Instances instances)
	{
		int nnumberOfAttributes = instances.numAttributes();
		if (pattern.getNumOfParametersPerFrame() != nnumberOfAttributes - 1) {
			End.throwError("Pattern has " + pattern.getNumOfParametersPerFrame() + " parameters per frame but the instances have "
					+ (nnumberOfAttributes - 1) + " attributes besides the class");
		}
		if (labels.length != instances.attribute(nnumberOfAttributes - 1).numValues()) {
			End.throwError("The " + labels.length + " labels do not match the class attribute of the instances");
		}
		int nnumberOfFrames = pattern.getNumOfFrames();
		for (int t = 0; t < nnumberOfFrames; t++) {
			float[] fframe = pattern.getParametersOfGivenFrame(t);
			Instance instance = new Instance(nnumberOfAttributes);
			for (int i = 0; i < fframe.length; i++) {
				instance.setValue(i, fframe[i]);
			}
			if (nclassIndex < 0) {
				instance.setMissing(nnumberOfAttributes - 1);
			} else {
				instance.setValue(nnumberOfAttributes - 1, nclassIndex);
			}
			instances.add(instance);
		}
	}

} // edu.ucsd.asr.WekaInterfacer
