2 祭坛
3 /1.map,/t.png
4 11,d_l,8,3,/npc.s,npc
4 10,u_l,20,13,,
4 12,d_r,2,15,/items.s,items
4 12,d_r,4,15,/arms.s,arms
; s<1
A 巴姆,false
<
8 16,10
7
; s>0
= boss
<
9 帕索,祭坛上有股邪气……先去问问士兵吧。,0
>
boss:
; s=1 && gs]4
9 巴姆,人类的走狗，来受死吧！,1
:s=2
F 1
<
