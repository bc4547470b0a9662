function ls = lpcar2ls(ar)
% Replacement of VOICEBOX's lpcar2ls (an outside toolbox function): autoregressive coefficients
% to line spectral frequencies, written from their definition.
% ar(:,p+1): one row per frame, the coefficients of a stable A(z) with ar(:,1) = 1.
% ls(:,p): the frequencies in increasing order, in cycles per sample (0 to 0.5), that is the
% angles in (0,pi) divided by 2*pi of the roots of P(z) = A(z) + z^-(p+1) A(1/z) and
% Q(z) = A(z) - z^-(p+1) A(1/z), leaving out their fixed roots at z = 1 and z = -1.
[nf, p1] = size(ar);
p = p1 - 1;
ls = zeros(nf, p);
for f = 1:nf
  a = [ar(f,:) / ar(f,1), 0];
  P = a + fliplr(a);
  Q = a - fliplr(a);
  if rem(p, 2) == 0
    P = deconv(P, [1 1]);
    Q = deconv(Q, [1 -1]);
  else
    Q = deconv(Q, [1 0 -1]);
  end
  w = angle([roots(P); roots(Q)]);
  ls(f,:) = sort(w(w > 0))' / (2*pi);
end
