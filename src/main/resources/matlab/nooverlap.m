function nooverlap(N)
% NOOVERLAP  Decision regions of a vowel classifier in the F1 x F2 plane, drawn from the files
% that various.WriteARFF (option 0) writes in the current folder:
%   matlabgridN.txt: the class (1 to 10: IY IH EH AE AH AA AO UH UW ER) given to each point of
%     the N x N grid of gridN.arff, where F1 goes from 0 to 1400 Hz in the outer loop and F2
%     from 4000 down to 500 Hz in the inner loop;
%   tr.txt: the training vowels, one "F1 F2 label" a line.
% Every grid point belongs to one region only, so the regions do not overlap; each is drawn in
% its own colour and the training vowels are written on top.
vowels = {'IY','IH','EH','AE','AH','AA','AO','UH','UW','ER'};
regions = reshape(load(sprintf('matlabgrid%d.txt', N)), N, N);  % (F2 index, F1 index)
f1 = linspace(0, 1400, N);
f2 = linspace(4000, 500, N);
clf;
imagesc(f1, f2, regions, [1 10]);
axis xy;
colormap(jet(10));
colorbar('ytick', 1:10, 'yticklabel', vowels);
if exist('tr.txt', 'file')
  fid = fopen('tr.txt');
  data = textscan(fid, '%f %f %s');
  fclose(fid);
  hold on;
  text(data{1}, data{2}, data{3}, 'fontsize', 8);
  hold off;
end
xlabel('F1 (Hz)');
ylabel('F2 (Hz)');
title(sprintf('Decision regions on a %d x %d grid', N, N));
