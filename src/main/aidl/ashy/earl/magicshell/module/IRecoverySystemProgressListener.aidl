package ashy.earl.magicshell.module;

oneway interface IRecoverySystemProgressListener {
    void onProgress(int progress);
}
