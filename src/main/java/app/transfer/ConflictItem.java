/*
 * Holds one conflict record: source, target and renamed entries, the chosen action (None until
 * set), whether it applies to all, and nested child conflicts.
 */
package app.transfer;

import java.util.LinkedList;
import java.util.List;

import app.model2.FileEntry;

public class ConflictItem {
    enum ConflictAction {
        None,
        Skip,
        Override,
    }

    public ConflictAction action = ConflictAction.None;

    public List children = new LinkedList();

    public FileEntry sourceFile = null;
    public FileEntry targetFile = null;
    public FileEntry renamedFile = null;

    public boolean applyToAll = false;

    public void addChild(ConflictItem item) {
        children.add(item);
    }
}
