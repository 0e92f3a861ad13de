package com.alvator.ext

/** `import com.alvator.ext.circe._`: circe codecs derived for case classes and sealed traits, as io.circe.generic.auto. */
package object circe extends io.circe.generic.AutoDerivation
