/*
 * Manages the tags stored for each container. Every public method except validate first calls
 * cmPrivateTagContext.checkAccessToContainer for the container uid, which may throw
 * AccessDeniedException, and then hands storage to PrivateTagDAO. Listing and search turn the
 * DAO's PagedList into one page of items plus the total count. Adding and updating both look for
 * an existing tag with the same text and return it instead of writing. Only when no such tag
 * exists does an add assign a fresh uid and save.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model.logic;

import com.fasterxml.jackson.core.JsonProcessingException;

import ir.galnemex.commons.cm.aspect.private_tag.CmPrivateTagContextInterface;
import ir.galnemex.commons.cm.aspect.private_tag.model.SinglePrivateTagContainer;
import ir.galnemex.commons.cm.aspect.private_tag.model.dao.PrivateTagDAO;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.SimpleListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PrivateTagMgr {

    @Autowired
    private PrivateTagDAO privateTagDAO;
    @Autowired
    private UidGenerator uidGenerator;
    @Autowired
    private CmPrivateTagContextInterface cmPrivateTagContext;

    public ListAndTotalCount<TagData> getList(String container_uid, int startItemIndex, int pageSize) throws AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        PagedList<TagData> pagedList = privateTagDAO.getList(container_uid);
        List<TagData> items = pagedList.getItems(startItemIndex, pageSize);
        // The page holds only the requested window, while totalCount is the size of the whole
        // list, so callers can work out how many pages there are.
        long totalCount = pagedList.getTotalSize();
        return new SimpleListAndTotalCount<TagData>(items, totalCount);
    }

    public ListAndTotalCount<TagData> search(String query, String container_uid) throws AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        PagedList<TagData> pagedList = privateTagDAO.search(query, container_uid);
        // Search results are always limited to the first 10 items
        List<TagData> items = pagedList.getItems(0L, 10);
        // totalCount is the full number of matches, so it can be larger than the at most 10 items
        // returned.
        long totalCount = pagedList.getTotalSize();
        return new SimpleListAndTotalCount<TagData>(items, totalCount);
    }

    public SinglePrivateTagContainer getTagByUid(String container_uid, String privateTag_uid) throws JsonProcessingException, AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        return privateTagDAO.getByUid(container_uid, privateTag_uid);
    }

    public SinglePrivateTagContainer addIfNotExists(String container_uid, TagData tagData) throws JsonProcessingException, AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        validate(tagData);
        // The container's tag document is made to exist before the text lookup and the save, so
        // both run against a document that is there even for a container's first tag.
        privateTagDAO.checkAndCreatePrivateTagDocument(container_uid);
        SinglePrivateTagContainer duplicatedTagData = privateTagDAO.getByText(container_uid, tagData.getText());
        if (duplicatedTagData != null) {
            // On a text match the stored tag is returned as is; the passed tagData is not saved
            // and gets no uid.
            return duplicatedTagData;
        }
        // The uid is set on the caller's own TagData object, so the caller sees the new uid after
        // the call.
        tagData.setUid(uidGenerator.generateUid());
        return privateTagDAO.save(container_uid, tagData);
    }

    public SinglePrivateTagContainer update(String container_uid, String privateTag_uid, TagData tagData) throws JsonProcessingException, AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        // The uid from the path replaces any uid the body carried, so the path decides which tag
        // is updated.
        tagData.setUid(privateTag_uid);
        validate(tagData);
        SinglePrivateTagContainer duplicatedTagData = privateTagDAO.getByText(container_uid, tagData.getText());
        // The lookup compares text only, not uid: any tag in the container with the same text is
        // returned and no update is made.
        if (duplicatedTagData != null) {
            return duplicatedTagData;
        }
        return privateTagDAO.update(container_uid, tagData);
    }

    /**
     * Called by addIfNotExists and update before anything is stored; the body is empty, so every
     * TagData passes.
     */
    public void validate(TagData tagData) {
        //Nothing To Do
    }

    public void delete(String container_uid, String privateTag_uid) throws AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        privateTagDAO.deleteByUid(container_uid, privateTag_uid);
    }

    public void deleteAll(String container_uid) throws AccessDeniedException {
        cmPrivateTagContext.checkAccessToContainer(container_uid);
        // Removes every tag of the container in one DAO call, not one by one.
        privateTagDAO.deleteAll(container_uid);
    }

}
