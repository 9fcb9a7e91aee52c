package chat.mural.ui

/** Default content type for lazy list items: none. */
val DefaultItemContentType: (Any?) -> Any? = { null }
