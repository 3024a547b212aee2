package ashy.earl.magicshell.module;

interface ISettingsModule {
    /** table: see SettingsModule.TABLE_*. */
    String get(int table, String key);
    boolean put(int table, String key, String value);
}
