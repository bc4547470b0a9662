#!/bin/bash
# Stand-in for the RIPPER rule learner (or the R^3 / xripper.bat wrappers) that
# various.CrossValidateRipper runs through the first line of ./commandFile.txt, e.g.
#   bash stubs/ripper/ripper_standin.sh
# Called as: <this script> <stem>, with <stem>.names, <stem>.data and <stem>.test in C4.5
# format. It learns no rules: it predicts the most frequent class of <stem>.data (ties: the
# first in sorted order) for every line of <stem>.test and writes "<predicted> <actual>" per
# test line to <stem>.r3labs.ripper, the file CrossValidateRipper collects.
stem="$1"
if [ -z "$stem" ] || [ ! -r "$stem.data" ] || [ ! -r "$stem.test" ]; then
  echo "usage: $0 <stem> (needs <stem>.data and <stem>.test)" >&2
  exit 1
fi
majority=$(sed -e 's/\.[[:space:]]*$//' "$stem.data" | awk -F, 'NF > 0 { gsub(/^ +| +$/, "", $NF); print $NF }' \
  | sort | uniq -c | sort -k1,1nr -k2,2 | head -1 | awk '{ print $2 }')
sed -e 's/\.[[:space:]]*$//' "$stem.test" | awk -F, -v p="$majority" 'NF > 0 { gsub(/^ +| +$/, "", $NF); print p " " $NF }' \
  > "$stem.r3labs.ripper"
