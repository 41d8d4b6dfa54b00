package com.daldevo.subtitlefree

/** One search result: the fields of the search service's answer, in the order MainActivity reads them. */
class Subtitle(val movieName: String, val movieYear: Int, val downloads: String, val downloadLink: String,
               val downloadCount: Long)
