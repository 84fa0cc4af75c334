#!/usr/bin/env bash
# Stand-in for the DOR driver's device nodes: links /dev/dhc<card>w<wire>d<A|B>
# to the simulated DOMs' loopback ports (DOMSimulator) through pseudo-terminals,
# and links a node again when the program closes it. Needs root and socat.
# usage: bash stubs/bin/dor-devices.sh basePort CWD...   (the DOMs as given to DOMSimulator)
base=$1
shift
for cwd in "$@"; do
	dev=/dev/dhc${cwd:0:1}w${cwd:1:1}d${cwd:2:1}
	( while true; do socat PTY,link=$dev,raw,echo=0 TCP:127.0.0.1:$base; sleep 0.2; done ) &
	base=$((base + 1))
done
wait
