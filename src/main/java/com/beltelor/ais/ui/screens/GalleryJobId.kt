/*
 * A function object that returns a gallery job's id string as is.
 */
package com.beltelor.ais.ui.screens

import com.beltelor.ais.data.GalleryJob

private data object GalleryJobId : (GalleryJob) -> String {
  override fun invoke(job: GalleryJob): String = job.id
}
