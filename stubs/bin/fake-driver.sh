#!/usr/bin/env bash
# Stand-in for the DOR card driver's /proc/driver tree: builds a fake
# domhub tree of plain files in DIR (cards 1 and 2, four wire pairs each,
# pair 0 plugged in with two communicating DOMs, power off) and runs the
# command in a private mount namespace with DIR bound over /proc/driver,
# so that the DOR classes read and write real files. Needs root.
# usage: bash stubs/bin/fake-driver.sh DIR command [args...]
dir=$1
shift
for card in 1 2; do
	for pair in 0 1 2 3; do
		p=$dir/domhub/card$card/pair$pair
		mkdir -p $p/domA $p/domB
		echo "card $card pair $pair power status off." > $p/pwr
		if [ $pair = 0 ]; then plugged=plugged; comm=communicating; else plugged="not plugged"; comm="NOT communicating"; fi
		echo "card $card pair $pair is $plugged in" > $p/is-plugged
		for d in A B; do
			echo "card $card pair $pair dom $d is $comm" > $p/dom$d/is-communicating
			: > $p/dom$d/softboot
		done
	done
	echo "FREV 0x0${card}2c" > $dir/domhub/card$card/frev
done
echo 4096 > $dir/domhub/bufsiz
: > $dir/domhub/pwrall
: > $dir/domhub/blocking
exec unshare -m sh -c 'mount --bind "$0" /proc/driver && exec "$@"' "$dir" "$@"
