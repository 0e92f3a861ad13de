package com.alvator.arch

import scala.annotation.tailrec

object TagsParser {

  // Define a state data type with three states.
  sealed trait State
  object Start extends State
  object InOwner extends State
  final case class InValue(owner: Option[String]) extends State

  type ErrorOrTags = Either[String, Tags]

  // Error messages as constants.
  val MissingCloseSquare = "Missing ]"
  val UnexpectedCloseSquare = "Unexpected ]"
  val UnexpectedNestedOpenSquare = "Unexpected nested ["
  val MissingTagValue = "Missing tag value"

  // Define a Progress value for easy book-keeping during processing:
  // in - the input string to process
  // offset - starting position of the current chunk being processed
  // idx - current position in the string being examined
  // eotags - error or tags, initially a new Tags instance, when an error
  // occurs, is changed to a Left with the error message, and thereafter never
  // changed.
  // state - current state, initially Start.
  final case class Progress(
      in: String,
      offset: Int = 0,
      idx: Int = 0,
      eotags: ErrorOrTags = Right(Tags(Set.empty)),
      state: State = Start) {
    /**
     * This is only called after the end-of-input check, so idx is in range.
     */
    def char: Char = {
      in(idx)
    }

    def withState(s: State): Progress = {
      copy(state = s)
    }

    /**
     * On a Left, map leaves the error unchanged.
     */
    def withTag(t: Tag): Progress = {
      copy(eotags = eotags.map(ts => ts.withTag(t)))
    }

    def withError(msg: String): Progress = {
      copy(eotags = Left(msg))
    }

    def optChunk: Option[String] = {
      if (offset == idx) {
        None
      } else {
        Some(in.substring(offset, idx))
      }
    }

    def sync: Progress = {
      copy(offset = idx)
    }

    def syncPlus: Progress = {
      copy(offset = idx + 1, idx = idx + 1)
    }

    def skip: Progress = {
      copy(offset = offset + 1, idx = idx + 1)
    }

    def advance: Progress = {
      copy(idx = idx + 1)
    }
  }

  def apply(in: String): ErrorOrTags = {
    apply(Progress(in))
  }

  @tailrec
  private def apply(progress: Progress): ErrorOrTags = {
    progress.eotags match {
      // Process only if no error.
      case Right(tags) => {
        // Empty or all-blank input ends in Start and yields an empty Tags.
        if (progress.in.length == progress.idx) {
          // End of input.
          progress.state match {
            case Start => {
              // End of input with no error, return the Tags.
              Right(tags)
            }
            case InOwner => {
              // End of input looking for a ].
              apply(progress.withError(MissingCloseSquare))
            }
            case InValue(owner) => {
              // End of input after a tag value.
              progress.optChunk match {
                case Some(chunk) => Right(tags.withTag(Tag(owner, chunk)))
                // An input ending straight after "]" fails here.
                case None => Left(MissingTagValue)
              }
            }
          }
        } else {
          // Process the next character according to the current state.
          progress.state match {
            case Start => {
              progress.char match {
                case '\t' | '\n' | '\r' | ' ' => {
                  // Skip leading white space.
                  apply(progress.skip)
                }
                case '[' => {
                  // Start of tag.
                  apply(progress.skip.copy(state = InOwner))
                }
                case ']' => {
                  // Missing [ before
                  apply(progress.withError(UnexpectedCloseSquare))
                }
                // Offset already sits on this character, so advance alone starts the value chunk.
                case _ => {
                  // Must be start of tag without owner.
                  apply(
                    progress.advance.withState(
                      InValue(owner = Option.empty[String])))
                }
              }
            }
            case InOwner => {
              progress.char match {
                case ']' => {
                  // End of owner.
                  apply(
                    progress.syncPlus.withState(
                      InValue(owner = progress.optChunk)))
                }
                case '[' => {
                  // Can't nest [.
                  apply(progress.withError(UnexpectedNestedOpenSquare))
                }
                case _ => {
                  apply(progress.advance)
                }
              }
            }
            case InValue(owner) => {
              progress.char match {
                case '\t' | '\n' | '\r' | ' ' => {
                  // End of tag value.
                  progress.optChunk match {
                    case Some(chunk) => {
                      // A blank right after "]" reaches the None branch, so an owner must be
                      // followed directly by its value.
                      apply(
                        progress.syncPlus
                          .withTag(Tag(owner, chunk))
                          .withState(Start))
                    }
                    case None => {
                      // Missing tag value.
                      apply(progress.withError(MissingTagValue))
                    }
                  }
                }
                case '[' => {
                  // Start of new tag.
                  progress.optChunk match {
                    case Some(chunk) => {
                      // Here sync leaves idx on the '[', so the next step sees it again in Start
                      // and opens the new owner. "a[b]c" yields tags "a" and "[b]c".
                      apply(
                        progress.sync
                          .withTag(Tag(owner, chunk))
                          .withState(Start))
                    }
                    case None => {
                      // Missing tag value.
                      apply(progress.withError(MissingTagValue))
                    }
                  }
                }
                case ']' => {
                  // Missing [ before.
                  apply(progress.withError(UnexpectedCloseSquare))
                }
                case _ => {
                  apply(progress.advance)
                }
              }
            }
          }
        }
      }
      // Once an error occurs, just return it.
      case Left(err) => Left(err)
    }
  }
}
