set ScriptRan yes
