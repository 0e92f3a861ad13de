package com.alvator.ext.circe

/** `import com.alvator.ext.circe.derivation._`: the same automatic codec derivation. */
object derivation extends io.circe.generic.AutoDerivation
