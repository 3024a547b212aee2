package ashy.earl.magicshell.module; parcelable ProcessInfo;
