/*
 * The content-type functions of lazy `items(list)` calls: each reads the item at the index and
 * gives the list's single content type, null. The class id names the list they were made for.
 */
package im.app.ui.media

class AlbumListItems(private val list: List<*>, private val classId: Int) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}

class AlbumListItems3(private val list: List<*>, private val classId: Int) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}

class AlbumListItem(private val list: List<*>, private val classId: Int) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}

class AlbumListContentItems(private val list: List<*>, private val classId: Int) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        list[index]
        return null
    }
}

/** The key function of a lazy `items(list, key)` call: the caller's key of the item at the index. */
class MediaPickerAlbumItems(private val keyOf: Function1<*, *>, private val list: List<*>, private val classId: Int) : (Int) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = (keyOf as (Any?) -> Any).invoke(list[index])
}

class AlbumListItems2(private val keyOf: Function1<*, *>, private val list: List<*>, private val classId: Int) : (Int) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = (keyOf as (Any?) -> Any).invoke(list[index])
}
