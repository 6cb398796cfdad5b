/*
 * Mutable model of a fetched content item: raw text, display blocks, references and an optional
 * step-by-step test. Every property has a default, so each class can be built without arguments
 * and filled field by field. A Test holds a list of TestPath entries, and each path offers
 * TestOption choices that carry a goToIndex.
 */
package lt.zalvanor.app.database.models

import java.util.ArrayList
import lt.zalvanor.app.utils.Constants

class FirestoreObject {
    class Blocks(var type: String = Constants.BLOCK_TYPE_HTML, var content: String = "", var rawText: String = "")
    class References(var type: String = Constants.REFERENCE_TYPE_PDF, var name: String = "", var url: String = "", var publicUrl: String = "", var pdfId: String = "", var rawText: ArrayList<String> = arrayListOf())

    class Test {
        var maxSteps: Int = 0
        var title: String = ""
        var disclaimer: String = ""
        var data: ArrayList<TestPath> = arrayListOf()
    }

    class TestPath {
        var disclaimerShown: Boolean = false
        var lastPath: Boolean = false
        var step: Int = 0
        var text: String = ""
        var textCentered: Boolean = true
        var options: ArrayList<TestOption> = arrayListOf()
        /**
         * Defaults to -1, while goToIndex defaults to 0.
         */
        var goBackToIndex: Int = -1
    }

    class TestOption {
        var goToIndex: Int = 0
        var title: String = ""
    }

    var id: String = ""
    var title: String = ""
    var type: String = ""
    var url: String = ""
    var docType: String = ""
    var rawText: ArrayList<String> = arrayListOf()
    var blocks: ArrayList<Blocks> = arrayListOf()
    var references: ArrayList<References> = arrayListOf()
    var test: Test = Test()
    /**
     * These two are the only nullable fields and stay null unless set.
     */
    var actionBarTitle: String? = null
    var previewUrl: String? = null
}
