/*
 * Plain mutable description of one question: title, optional note, answer and matrix strings, and
 * display flags.
 */
package lt.zalvanor.app.database.models.objects

class Question {
    var questionId: String = ""
    var title: String = ""
    var note: String? = null
    var answers: ArrayList<String> = ArrayList()
    var matrix: ArrayList<String> = ArrayList()
    var answerType: String = ""
    var hasFreeTextAnswer: Boolean = false
    var dropDown: Boolean = false
}
