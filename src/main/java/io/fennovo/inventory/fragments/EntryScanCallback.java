/*
 * Applies a scanned number as the new count of one entry in the fragment's project. A count of
 * zero or less removes the entry unless the reference map is a picklist, and a count above the
 * entry's target is reported through the fragment instead of saved. Anything else is clamped at
 * zero and saved.
 */
package io.fennovo.inventory.fragments;

import io.fennovo.inventory.data.models.Entry;
import io.fennovo.inventory.data.models.Project;
import io.fennovo.inventory.scanner.Scanner;

public class EntryScanCallback implements Scanner.Callback {

    private final ProjectFragment fragment;
    private final Entry entry;

    public EntryScanCallback(ProjectFragment fragment, Entry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public void onScanResult(String result) {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number.
        int count = Integer.parseInt(result);

        if (count <= 0 && !fragment.project.referenceMap.isPicklist()) {
            fragment.project.removeCode(entry);
        } else if (entry.countTarget != -1 && count > entry.countTarget) {
            ProjectFragment.handleTargetCountException(
                    fragment,
                    new Project.TargetCountException(entry.code, entry.countTarget)
            );
            return;
        } else {
            entry.count = count;
            // Reached with a negative count only for picklists; for example, a scan of -3 is saved
            // as 0.
            if (entry.count < 0) {
                entry.count = 0;
            }
            fragment.project.saveEntry(entry);
        }
    }

    @Override
    public void onScanError() {
    }

}
