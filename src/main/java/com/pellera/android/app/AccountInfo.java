package com.pellera.android.app;

import java.util.Objects;

/**
 * A contacts account: name and type, either may be null. Two infos are equal when name and type
 * match, whatever the subclass, so an AccountInfoWithMeta finds its AccountInfo in a map or list.
 */
public class AccountInfo {
    private final String name;
    private final String type;

    public AccountInfo(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public final String getName() {
        return this.name;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccountInfo)) return false;
        AccountInfo info = (AccountInfo) other;
        return Objects.equals(name, info.name) && Objects.equals(type, info.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
