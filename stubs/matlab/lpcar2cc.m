function cc = lpcar2cc(ar, np)
% Replacement of VOICEBOX's lpcar2cc (an outside toolbox function): autoregressive coefficients
% to the complex cepstrum of the all-pole filter 1/A(z), written from its recursion.
% ar(:,p+1): one row per frame, the coefficients of A(z) (rows are divided by ar(:,1)).
% np: the number of cepstral coefficients (default p).
% cc(:,np): c(1)..c(np), without c(0); log(1/A(z)) = sum_n c(n) z^-n, so
% c(n) = -a(n) - sum_{k=1}^{n-1} (k/n) c(k) a(n-k), with a(n) = 0 for n > p.
[nf, p1] = size(ar);
p = p1 - 1;
if nargin < 2
  np = p;
end
cc = zeros(nf, np);
for f = 1:nf
  a = [ar(f,2:p1) / ar(f,1), zeros(1, np)];
  c = zeros(1, np);
  for n = 1:np
    c(n) = -a(n) - sum((1:n-1) .* c(1:n-1) .* a(n-1:-1:1)) / n;
  end
  cc(f,:) = c;
end
