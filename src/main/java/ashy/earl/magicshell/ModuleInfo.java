/*
 * Describes a module for the service to install: an open read-only file descriptor, its size, a
 * display name and a positive version. Instances are made through Builder and sent between
 * processes as a Parcelable, so writeToParcel and the Parcel constructor must keep the same field
 * order. Closing an instance releases its descriptor. Install outcomes use the STATE_ codes, which
 * stateToString turns into log text.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class ModuleInfo implements Parcelable, Closeable {
    /**
     * 安装成功
     */
    public static final int STATE_OK = 1;
    /**
     * 其他正在安装模块
     */
    public static final int STATE_OTHER_INSTALLING = 2;
    /**
     * 远程层错误
     */
    public static final int STATE_REMOTE_ERROR = 3;
    /**
     * 服务未启动!
     */
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    /**
     * 不允许降级
     */
    public static final int STATE_DOWNGRADE = 5;
    /**
     * 安装文件读取错误
     */
    public static final int STATE_FILE_READ_ERROR = 6;
    /**
     * 不能加载模块程序
     */
    public static final int STATE_CANT_LOAD_MODULE = 7;
    /**
     * debug mode 不允许安装
     */
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    /**
     * 签名不匹配
     */
    public static final int STATE_SIGNATURE_ERROR = 9;
    /**
     * Required by Parcelable; the receiving process rebuilds each instance through the Parcel
     * constructor.
     */
    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel in) {
            return new ModuleInfo(in);
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };
    /**
     * 模块文件
     */
    public final ParcelFileDescriptor file;
    /**
     * 文件的大小
     */
    public final long size;
    /**
     * 模块文件的名字, 只用于提示, 没有特别意义
     */
    public final String name;
    /**
     * 模块版本号
     */
    public final int version;

    /**
     * Reads in exactly the order writeToParcel writes: descriptor, size, name, version. Changing
     * one side without the other corrupts every later field.
     */
    protected ModuleInfo(Parcel in) {
        file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        size = in.readLong();
        name = in.readString();
        version = in.readInt();
    }

    /**
     * Copies the builder's values as they are; build() has already checked that a file is set and
     * the version is positive.
     */
    @Keep
    private ModuleInfo(Builder builder) {
        this.file = builder.file;
        this.name = builder.name;
        this.size = builder.size;
        this.version = builder.version;
    }

    @Keep
    public static String stateToString(int state) {
        switch (state) {
            case STATE_OK:
                return "ok";
            case STATE_DOWNGRADE:
                return "downgrade";
            case STATE_FILE_READ_ERROR:
                return "file-read-error";
            case STATE_OTHER_INSTALLING:
                return "other-installing";
            case STATE_REMOTE_ERROR:
                return "remote-error";
            case STATE_CANT_LOAD_MODULE:
                return "can't-load-module";
            case STATE_CANT_INSTALL_ON_DEBUG_MODE:
                return "can't-install-on-debug-mode";
            case STATE_SERVICE_NOT_CONNECTED:
                return "service-not-connected";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                // Codes outside the known set still print with the number appended, e.g. 42 gives
                // "unknow-42".
                return "unknow-" + state;
        }
    }

    @Override
    public void close() throws IOException {
        // Nothing happens when no descriptor was set. An IOException from the descriptor is
        // swallowed, so this method never throws its declared IOException.
        if (null != file) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(file, flags);
        dest.writeLong(size);
        dest.writeString(name);
        dest.writeInt(version);
    }

    @Override
    public String toString() {
        return "ModuleInfo{" +
                "file=" + file +
                ", size=" + size +
                ", name='" + name + '\'' +
                ", version=" + version +
                '}';
    }

    /**
     * Unlike Debug.LogFlag this is not a flag set, so state codes are single values and are not
     * combined.
     */
    @SuppressWarnings("WeakerAccess")
    @IntDef(value = {
            STATE_OK,
            STATE_OTHER_INSTALLING,
            STATE_REMOTE_ERROR,
            STATE_SERVICE_NOT_CONNECTED,
            STATE_DOWNGRADE,
            STATE_FILE_READ_ERROR,
            STATE_CANT_LOAD_MODULE,
            STATE_CANT_INSTALL_ON_DEBUG_MODE,
            STATE_SIGNATURE_ERROR
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    /**
     * 构建ModuleInfo
     */
    @Keep
    public static final class Builder {
        /**
         * These start as null and zero. build() rejects a null file and a version of 0 or less, so
         * a dex(...) call and version(...) must both come first; size and name are not checked.
         */
        private ParcelFileDescriptor file;
        private long size;
        private String name;
        private int version;

        /**
         * 构建一个模块信息生成器
         */
        @Keep
        public Builder() {
        }

        /**
         * 设置模块文件
         *
         * @param file 模块Dex文件
         * @param size Dex文件的大小
         * @param name Dex文件的名字, 只用于显示更友好的提示信息, 没有其他意义
         * @deprecated 应使用 {@link #dex(File, long, String)}
         */
        @Keep
        @Deprecated
        public Builder dex(final ParcelFileDescriptor file, long size, String name) {
            // Stores the caller's descriptor as given; the ModuleInfo built from it closes that
            // descriptor in close().
            this.file = file;
            this.size = size;
            this.name = name;
            return this;
        }

        /**
         * 设置模块
         *
         * @param file 模块文件
         * @param size Dex文件的大小
         * @param name 未使用, 名字取自文件路径
         */
        @Keep
        public Builder dex(File file, final long size, final String name)
                throws FileNotFoundException {
            // Opens the file at once, so a missing file throws FileNotFoundException here rather
            // than in build(). The built ModuleInfo then owns this descriptor.
            this.file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            this.name = file.getPath();
            // Passing false as the second argument makes the file readable by all users, not just
            // the owner. A failure is only logged, and the builder still returns normally.
            boolean ok = file.setReadable(true, false);
            if (!ok) {
                Log.e("zht", "can't set readable!");
            }
            return this;
        }

        /**
         * 设置模块版本
         *
         * @param version 模块版本, 用于 更新
         * @see ModuleInfo#version
         */
        @Keep
        public Builder version(int version) {
            this.version = version;
            return this;
        }

        /**
         * 构建出 模块信息
         */
        @SuppressWarnings("unused")
        @Keep
        public ModuleInfo build() throws FileNotFoundException {
            // The checks run in this order, so when neither value is set the error reads "dex not
            // set!".
            if (file == null) {
                throw new IllegalArgumentException("dex not set!");
            }
            if (version <= 0) {
                throw new IllegalArgumentException("version not set!");
            }
            return new ModuleInfo(this);
        }
    }
}
