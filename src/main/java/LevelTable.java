/**
 * The history size levels; RmsStore.historyLevel picks one, the largest by default.
 */
public final class LevelTable {

	/**
	 * Indexed by level; HistoryStore.trim maps an out-of-range level to the last entry.
	 */
	public static final int[] levels = { 10, 20, 50 };
}
