package versions

/** major.minor.patch with the text after "-" ("" when absent), as parsed by SongListFetcher.parseVersion. */
data class SemanticVersion(val major: Int, val minor: Int, val patch: Int, val suffix: String)
