function ar = lpcrf2ar(rf)
% Replacement of VOICEBOX's lpcrf2ar (an outside toolbox function): reflection coefficients to
% autoregressive coefficients, written from the step-up recursion.
% rf(:,p+1): one row per frame, rf(:,1) is 1 and rf(:,i+1) is the i-th reflection coefficient k(i).
% ar(:,p+1): coefficients of A(z) = 1 + ar(2) z^-1 + ... + ar(p+1) z^-p, so ar(:,1) = 1.
% Step up: a_i = [a_(i-1) 0] + k(i) [0 fliplr(a_(i-1))], so the last coefficient of a_i is k(i).
[nf, p1] = size(rf);
ar = zeros(nf, p1);
for f = 1:nf
  a = 1;
  for i = 2:p1
    a = [a 0] + rf(f,i) * [0 fliplr(a)];
  end
  ar(f,:) = a;
end
