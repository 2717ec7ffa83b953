package cn.norlator.core;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/**
 * Runtimes, models and staging files must live on a local disk: network shares and cloud-synced
 * folders can vanish or be rewritten under a running helper.
 */
public final class ReliableStoragePolicy {
    private static final Set<String> CLOUD_FOLDERS =
            Set.of("onedrive", "dropbox", "iclouddrive", "icloud drive", "google drive");

    private ReliableStoragePolicy() {}

    /** Returns the path unchanged, so a bare program name such as python3 stays bare. */
    public static Path requireAllowed(Path path, String label) {
        if (path == null) {
            throw new IllegalArgumentException(label + "路径未设置");
        }
        // Backslashes become slashes so that a UNC path such as \\server\share also starts with
        // //.
        String text = path.toString().replace('\\', '/');
        if (text.startsWith("//")) {
            throw new IllegalArgumentException(label + "不能放在网络共享位置: " + path);
        }
        // Each element of the absolute path is compared whole and case-insensitively. "OneDrive -
        // School" is refused but OneDriveBackup passes.
        for (Path element : path.toAbsolutePath().normalize()) {
            String name = element.toString().toLowerCase(Locale.ROOT);
            if (CLOUD_FOLDERS.contains(name) || name.startsWith("onedrive - ")) {
                throw new IllegalArgumentException(label + "不能放在云同步文件夹中: " + path);
            }
        }
        return path;
    }
}
