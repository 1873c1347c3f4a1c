package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * New cooking progress for one update of a native furnace screen; dataRevision orders progress
 * within that update.
 */
public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision, CookingUi.Progress progress) {

    public static final String CHANNEL = "viabedrock:native_cooking_progress_v1";
}
