2 龙之谷
3 /1.map,/t.png
4 11,d_l,8,3,/npc.s,npc
4 10,u_l,20,13,,
4 12,d_r,2,15,/items.s,items
4 12,d_r,4,15,/arms.s,arms
A 巴姆,false
@ 8,u_r,250,270,true
D true
8 3,3
5 d_r
F 0
7
; gs<4
H
E 士兵,d_l,1
6 1,u_r
J 10
6 1,d_l
I
9 士兵,帕索！巴姆的手下就在东边的山谷里。,1
9 帕索,我这就去把他们赶走！,0
C 龙战士帕索踏上了征途……,true
:gs=gs+4
<
L
K
J 30
