/*
 * Holds int constants that serve as IDs for plural string resources, one per message whose wording
 * depends on a count, such as durations, file counts, matches and selection counts.
 */
package com.fenvaro.string4promotion;

public final class R$plurals {
    /**
     * IDs run one apart, in alphabetical order of name. Each value must stay unique here, since
     * two names sharing an ID would point at the same plural text.
     */
    public static final int fenvaro_delete_selection = 0x7f0f0000;
    /**
     * Each duration unit has four variants: relative and shortest wording, each in a plain and a
     * future form. Four units give sixteen entries, from 0x7f0f0001 through 0x7f0f0010.
     */
    public static final int fenvaro_duration_days_relative = 0x7f0f0001;
    public static final int fenvaro_duration_days_relative_future = 0x7f0f0002;
    public static final int fenvaro_duration_days_shortest = 0x7f0f0003;
    public static final int fenvaro_duration_days_shortest_future = 0x7f0f0004;
    public static final int fenvaro_duration_hours_relative = 0x7f0f0005;
    public static final int fenvaro_duration_hours_relative_future = 0x7f0f0006;
    public static final int fenvaro_duration_hours_shortest = 0x7f0f0007;
    public static final int fenvaro_duration_hours_shortest_future = 0x7f0f0008;
    public static final int fenvaro_duration_minutes_relative = 0x7f0f0009;
    public static final int fenvaro_duration_minutes_relative_future = 0x7f0f000a;
    public static final int fenvaro_duration_minutes_shortest = 0x7f0f000b;
    public static final int fenvaro_duration_minutes_shortest_future = 0x7f0f000c;
    public static final int fenvaro_duration_years_relative = 0x7f0f000d;
    public static final int fenvaro_duration_years_relative_future = 0x7f0f000e;
    public static final int fenvaro_duration_years_shortest = 0x7f0f000f;
    public static final int fenvaro_duration_years_shortest_future = 0x7f0f0010;
    public static final int fenvaro_file_count = 0x7f0f0011;
    public static final int fenvaro_ingest_number_of_items_scanned = 0x7f0f0012;
    public static final int fenvaro_last_num_days = 0x7f0f0013;
    public static final int fenvaro_matches_found = 0x7f0f0014;
    public static final int fenvaro_number_of_groups_selected = 0x7f0f0015;
    public static final int fenvaro_number_of_items_selected = 0x7f0f0016;
    public static final int fenvaro_pref_camera_timer_entry = 0x7f0f0017;
    public static final int fenvaro_selected_count = 0x7f0f0018;

    /**
     * The private constructor stops instances, so the class serves only as a namespace for its
     * static constants.
     */
    private R$plurals() {
    }
}
