package com.alvator.impl

import org.reactivestreams.Publisher

/** `import com.alvator.impl.Import.given`: mongo observables where reactive-streams publishers are wanted. */
object Import {
  given [T]: Conversion[org.mongodb.scala.Observable[T], Publisher[T]] = identity(_)
}
