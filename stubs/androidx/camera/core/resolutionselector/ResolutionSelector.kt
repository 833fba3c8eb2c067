// Stand-in for CameraX's resolution selector classes: the stand-in camera gives the picture at its
// own size, so these only take what the code scanner sets and keep none of it.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2
    }
}

class AspectRatioStrategy(preferredAspectRatio: Int, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_AUTO = 1
    }
}

class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = this
        fun build() = ResolutionSelector()
    }
}
