package com.alvator.arch.info

/** The product this code base runs as (the MongoDB server or the in-memory one), with its licence file name. */
trait RunMode {
  def productId: String
  def productName: String
  def licenceFilename: String
  def majorVersion: Int
  def elxVersion: String
  def elxRelease: String
}
