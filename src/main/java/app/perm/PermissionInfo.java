package app.perm;

/**
 * The permission bits of one `ls -l` line, as "rwx"-style triplets for owner, group and others.
 */
public class PermissionInfo {
    private final String ownerPermissions;
    private final String groupPermissions;
    private final String otherPermissions;

    public PermissionInfo(String ownerPermissions, String groupPermissions, String otherPermissions) {
        this.ownerPermissions = ownerPermissions;
        this.groupPermissions = groupPermissions;
        this.otherPermissions = otherPermissions;
    }

    public String getOwnerPermissions() {
        return ownerPermissions;
    }

    public String getGroupPermissions() {
        return groupPermissions;
    }

    public String getOtherPermissions() {
        return otherPermissions;
    }
}
