package com.fenrovia.engine.patterns;

/**
 * Anchor for the map icon images: a region's {@code icon_sails} name is looked up as the resource
 * {@code <name>.png} next to this class (package com/fenrovia/engine/patterns).
 */
public final class IconPatterns {
	private IconPatterns() {
	}
}
