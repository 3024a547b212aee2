package ashy.earl.magicshell.module; parcelable RemoteFile;
