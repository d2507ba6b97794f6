:steps=steps+1
