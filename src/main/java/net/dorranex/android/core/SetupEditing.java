package net.dorranex.android.core;

/** Rules for the setup form while saved assistants change under it. */
public final class SetupEditing {

    private SetupEditing() {}

    /** True when the deleted profile is the one loaded in the form. A form with no edit keeps its fields. */
    public static boolean dropForm(String editingId, String deletedProfileId) {
        return editingId != null && editingId.equals(deletedProfileId);
    }
}
