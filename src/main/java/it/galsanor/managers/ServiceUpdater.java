/*
 * Holds one shared list of pending entry changes, a second list of entries marked as filtered, and
 * the entry passed to init. Lookups and removals go through contains, indexOf and remove, so they
 * match any entry that equals the argument. The getters return the live lists, so changes made
 * through them alter this shared state.
 */
package it.galsanor.managers;

import android.content.Context;

import it.galsanor.beans.JSEntry;

import java.util.ArrayList;
import java.util.List;

public class ServiceUpdater {

	private Context ctx;

	private static ServiceUpdater instance = null;

	private JSEntry backupEntry;
	private List<JSEntry> valuesToUpdate;
	private List<JSEntry> valuesToUpdateFiltered;

	private ServiceUpdater(Context ctx) {
		valuesToUpdate = new ArrayList<>();
		valuesToUpdateFiltered = new ArrayList<>();
		this.ctx = ctx;
	}

	public synchronized static ServiceUpdater getInstance(Context ctx) {
		if (instance == null) {
			instance = new ServiceUpdater(ctx);
		}

		return instance;
	}

	public void init(JSEntry currentValues) {
		this.backupEntry = currentValues;
	}

	public void addValuesToUpdate(JSEntry entry) {
		// Removing an equal entry first means adding through this method replaces it rather than
		// duplicating it, and moves the new one to the end.
		if (valuesToUpdate.contains(entry)) {
			valuesToUpdate.remove(entry);
		}

		valuesToUpdate.add(entry);
	}

	public void removeValuesToUpdate(JSEntry entry) {
		if (valuesToUpdate.contains(entry)) {
			valuesToUpdate.remove(entry);
		}

		if (valuesToUpdateFiltered.contains(entry)) {
			valuesToUpdateFiltered.remove(entry);
		}
	}

	public void clearValuesToUpdate() {
		valuesToUpdate.clear();
		valuesToUpdateFiltered.clear();
	}

	public JSEntry getValueUpdated(JSEntry entryOriginal) {
		return valuesToUpdate.contains(entryOriginal) ? valuesToUpdate.get(valuesToUpdate.indexOf(entryOriginal)) : null;
	}

	public int countValuesToUpdate() {
		return valuesToUpdate.size();
	}

	public List<JSEntry> getValuesToUpdate() {
		return valuesToUpdate;
	}

	public List<JSEntry> getValuesToUpdateFiltered() {
		return valuesToUpdateFiltered;
	}
	
	public void filterValueToUpdate(JSEntry e) {
		// Unlike addValuesToUpdate, there is no duplicate check here, so the same entry can be
		// added twice. A single removal takes out only one occurrence.
		valuesToUpdateFiltered.add(e);
	}
	
	public void removeFilterValueToUpdate(JSEntry e) {
		if (valuesToUpdateFiltered.contains(e)) {
			valuesToUpdateFiltered.remove(e);
		}
	}

	public boolean isValueToUpdateFiltered(JSEntry e) {
		return valuesToUpdateFiltered.contains(e);
	}
	
	public int countValuesToUpdateFiltered() {
		return valuesToUpdateFiltered.size();
	}
}
