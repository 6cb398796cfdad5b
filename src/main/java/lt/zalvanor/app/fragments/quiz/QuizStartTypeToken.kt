/*
 * Gives Gson the ArrayList<Question> type for decoding the intro screen's question list.
 */
package lt.zalvanor.app.fragments.quiz

import com.google.gson.reflect.TypeToken
import lt.zalvanor.app.database.models.objects.Question

class QuizStartTypeToken : TypeToken<ArrayList<Question>>()
