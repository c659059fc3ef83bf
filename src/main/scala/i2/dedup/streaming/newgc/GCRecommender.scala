package i2.dedup.streaming.newgc

import i2.dedup.repo2.{PageDirectory, PageId}

/** Groups logic for making GC decisions during a run.
  */

trait GCRecommender extends ((PageDirectory, PageId, Long)=>GCRecommender.PageStatus)


object GCRecommender {
  /**
   * Sealed, so a match over the three outcomes a recommender can return is checked for
   * exhaustiveness.
   */
  sealed trait PageStatus
  object GC extends PageStatus
  object Ignore extends PageStatus
  object Delete extends PageStatus
}
