function [n, x] = normhist(y, nbins)
% Replacement of normhist (an outside toolbox function): a histogram of the values of y in nbins
% equal bins (default 10), scaled so that its area is 1, i.e. an estimate of the probability
% density. n: the density in each bin; x: the bin centres. Without outputs it draws the bars.
if nargin < 2
  nbins = 10;
end
[counts, x] = hist(y(:), nbins);
if numel(x) > 1
  width = x(2) - x(1);
else
  width = max(max(y(:)) - min(y(:)), 1);
end
d = counts / (sum(counts) * width);
if nargout == 0
  bar(x, d, 1);
else
  n = d;
end
