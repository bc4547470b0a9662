package weka.classifiers;

/**
 * Loss function L(z) of loss-based ECOC decoding, z being the product of a code entry and the
 * score of its binary classifier (z > 0: agreement).
 */
public interface LossDistortion
{
  double loss(double z);
}
