/*
 * Mutable holder for one answer's state: single text, index, rating or percentage values, plus
 * Int-keyed maps for multiple selections, each map starting empty.
 */
package lt.zalvanor.app.database.models.objects

class Answer {
    var text: String? = null
    var answered: Boolean = false
    var answerType: String? = null
    /**
     * Starts at -1, outside any list index range.
     */
    var answerIndex: Int = -1
    var rating: Float? = null
    var percentage: Int? = null
    var selectedMultipleIndex: HashMap<Int, Int> = HashMap()
    var selectedMultipleFloat: HashMap<Int, Float> = HashMap()
    var selectedMultipleText: HashMap<Int, String> = HashMap()
    var selectedMultipleOption: HashMap<Int, String> = HashMap()
    var selectedMultipleIndexMultiple: HashMap<Int, ArrayList<Int>> = HashMap()
    var selectedMultipleOptionMultiple: HashMap<Int, ArrayList<String>> = HashMap()
}
