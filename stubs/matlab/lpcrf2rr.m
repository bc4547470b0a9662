function [rr, ar] = lpcrf2rr(rf, p)
% Replacement of VOICEBOX's lpcrf2rr (an outside toolbox function): reflection coefficients to
% autocorrelation coefficients, written from the Levinson-Durbin recursion run backwards.
% rf(:,n+1): one row per frame, rf(:,1) is 1 and rf(:,i+1) is the i-th reflection coefficient.
% p: the highest lag wanted (default n).
% rr(:,p+1): autocorrelation at lags 0..p, normalised so that rr(:,1) = 1.
% ar(:,n+1): the autoregressive coefficients, as lpcrf2ar gives them.
% With E(0) = 1, each order i gives r(i) = -k(i) E(i-1) - sum_j a_(i-1)(j) r(i-j) and
% E(i) = E(i-1) (1 - k(i)^2); lags above n follow from the order-n predictor.
[nf, n1] = size(rf);
if nargin < 2
  p = n1 - 1;
end
rr = zeros(nf, p+1);
ar = zeros(nf, n1);
for f = 1:nf
  r = zeros(1, max(p, n1-1) + 1);
  r(1) = 1;
  a = 1;
  e = 1;
  for i = 1:n1-1
    k = rf(f,i+1);
    r(i+1) = -k * e - a(2:i) * r(i:-1:2)';
    a = [a 0] + k * [0 fliplr(a)];
    e = e * (1 - k^2);
  end
  for m = n1:p
    r(m+1) = -a(2:n1) * r(m:-1:m-n1+2)';
  end
  rr(f,:) = r(1:p+1);
  ar(f,:) = a;
end
