function g = isotonicRegression(y)
% ISOTONICREGRESSION  Least-squares non-decreasing fit of y (unit weights), by the
% pool-adjacent-violators algorithm. Used by weka.classifiers.IsotonicRegression.
% g has the size of y; g(1) <= g(2) <= ... and sum((g-y).^2) is the smallest such.
value = zeros(1, numel(y));   % mean of each block
weight = zeros(1, numel(y));  % number of elements of each block
nblocks = 0;
for j = 1:numel(y)
  nblocks = nblocks + 1;
  value(nblocks) = y(j);
  weight(nblocks) = 1;
  % pool while the previous block is not below the last one
  while nblocks > 1 && value(nblocks-1) >= value(nblocks)
    w = weight(nblocks-1) + weight(nblocks);
    value(nblocks-1) = value(nblocks-1) + (weight(nblocks) / w) * (value(nblocks) - value(nblocks-1));
    weight(nblocks-1) = w;
    nblocks = nblocks - 1;
  end
end
g = zeros(size(y));
g(:) = repelem(value(1:nblocks), weight(1:nblocks));
