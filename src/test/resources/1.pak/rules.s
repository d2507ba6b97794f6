? a,7
? b,3
? add,0
? sub,0
? mul,0
? div,0
? mod,0
? copy,0
? taken,0
? skipped,0
? jumped,0
? both,0
:add=a+b
:sub=a-b
:mul=a*b
:div=a/b
:mod=a%b
:copy=a
; a>5
:taken=1
<
; a>100
:skipped=1
<
= over
:jumped=1
over:
; a=7&&b=3
:both=1
<
1 /nowhere.s
? after,1
