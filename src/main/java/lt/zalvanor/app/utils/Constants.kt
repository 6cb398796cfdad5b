/*
 * Collects fixed string keys and tags in one object, grouped by name prefix: storage names, TYPE_
 * tags, ANSWER_TYPE_ kinds, and BLOCK_TYPE_ and REFERENCE_TYPE_ values. Each is a const val, so
 * its literal is copied into every use at compile time. Any comparison with it must match exactly,
 * including case.
 */
package lt.zalvanor.app.utils

object Constants {
    const val BLOCKS_DATABASE = "blockDocuments"
    const val UPDATES_DATABASE = "_updatedAt"
    const val ABOUT = "about"
    const val ARTICLES = "articlesEnglish"
    const val PEOPLE_GUIDELINES = "guidelinesPeople"
    const val PEOPLE_LEAFLETS = "LEAFLETS_PEOPLE"
    const val ORGANIZATIONS_GUIDELINES = "guidelinesOrganizations"
    const val GUIDELINES_ENGLISH = "guidelinesEnglish"
    const val ORGANIZATIONS_LEAFLETS = "LEAFLETS_ORGANIZATIONS"
    const val LEAFLETS_ENGLISH = "LEAFLETS_EN"
    const val DATABASE = "ada-gidas-database"
    const val SURVEY_DATABASE = "surveys"
    const val LINKS_DATABASE = "links"
    const val BDAR_GDPR_DATABASE = "gdprBdar"
    const val DATA_PROCESSING = "infoAboutDataProcessing"
    const val DATA_PROTECTION_OFFICERS = "dataProtectionOfficers"
    const val TYPE_LIST = "LIST"

    const val DATA_SUBJECT_RIGHTS = "dataSubjectRights"
    const val DATA_SECURITY_BREACHES = "dataSecurityBreaches"
    const val TYPE_DOCUMENT = "DOCUMENT"
    const val TYPE_URL = "URL"
    const val TYPE_ENGLISH = "ENGLISH"
    const val TYPE_ORGANIZATIONS_GUIDELINES = "ORGANIZATIONS_GUIDELINES"
    const val TYPE_PEOPLE_GUIDELINES = "PEOPLE_GUIDELINES"
    const val TYPE_SAVED_DOCUMENTS = "TYPE_SAVED_DOCUMENTS"
    const val TYPE_TEST = "TYPE_TEST"
    const val TYPE_PEOPLE = "PEOPLE"
    const val TYPE_ORGANIZATIONS = "ORGANIZATIONS"
    /**
     * TYPE_PDF holds the same value as REFERENCE_TYPE_PDF, so a plain string check for "PDF"
     * matches both constants and cannot tell which one was meant.
     */
    const val TYPE_PDF = "PDF"
    const val TYPE_INFORMATION_IN_ENGLISH = "INFORMATION_IN_ENGLISH"
    const val TYPE_TESTS = "TYPE_OFFICER_TESTS"
    const val TYPE_USEFUL_LINKS = "TYPE_USEFUL_LINKS"

    /**
     * Each ANSWER_TYPE_ value is its name without the prefix; for example, ANSWER_TYPE_STARS is
     * "STARS".
     */
    const val ANSWER_TYPE_CHOOSE_SINGLE_OPTION = "CHOOSE_SINGLE_OPTION"
    const val ANSWER_TYPE_CHOOSE_MULTI_OPTION = "CHOOSE_MULTI_OPTION"
    const val ANSWER_TYPE_PERCENTAGE = "PERCENTAGE"
    const val ANSWER_TYPE_MATRIX = "MATRIX"
    const val ANSWER_TYPE_MATRIX_MULTIPLE = "MATRIX_MULTIPLE"
    const val ANSWER_TYPE_MATRIX_RATE = "MATRIX_RATE"
    const val ANSWER_TYPE_FREE_TEXT_SINGLE_LINE = "FREE_TEXT_SINGLE_LINE"
    const val ANSWER_TYPE_FREE_TEXT_MULTI_LINE = "FREE_TEXT_MULTI_LINE"
    const val ANSWER_TYPE_STARS = "STARS"
    const val ANSWER_TYPE_MATRIX_STARS = "MATRIX_STARS"

    /**
     * BLOCK_TYPE_ values are upper-case tags, unlike the lower-case and camel-case storage names
     * above.
     */
    const val BLOCK_TYPE_IMAGE = "IMAGE"
    const val BLOCK_TYPE_HTML = "HTML"

    const val PDF_DATABASE = "pdfs"

    const val REFERENCE_TYPE_PDF = "PDF"
    const val REFERENCE_TYPE_LINK = "LINK"
}
