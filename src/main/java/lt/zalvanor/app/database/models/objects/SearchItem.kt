/*
 * Plain mutable search result record; fields default to empty strings and page 0.
 */
package lt.zalvanor.app.database.models.objects

class SearchItem {
    var title: String = ""
    var text: String = ""
    var type: String = ""
    var docType: String = ""
    var pdfId: String = ""
    var page: Int = 0
    var query: String = ""
    var url: String = ""
}
